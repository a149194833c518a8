package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.closeScreens;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.openScript;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Editor intelligence with KubeJS installed: the index is harvested from it; completion, hover and diagnostics. */
class IntelJobsTest {
    @TempDir static Path gameDir;
    static Main game;
    static Path script;

    @BeforeAll
    static void boot() throws IOException {
        script = write(gameDir, "kubejs/server_scripts/main.js", "// main\n");
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
        // each test opens a fresh Files tab: explorer folded, no tabs
        Settings.keepWorkspace = false;
        Settings.restoreSession = false;
    }

    @AfterEach
    void close() {
        closeScreens();
    }

    /** Opens main.js in the Files tab on a new line of its own. */
    private static void openScriptOnANewLine() {
        openScript();
        in("key enter");
    }

    @Test
    void apiIndexIsHarvestedFromKubeJs() {
        openScriptOnANewLine();
        String api = in("click { } API", "screen");
        // harvested members of KubeJS's own classes
        assertHas(api, "ConsoleJS.error", "recipes(handler: (event: RecipesKubeEvent) => void): void");
        assertTrue(Files.exists(gameDir.resolve("kubejsstudio/intel.json")), "the harvest is cached");
        game.input("click Done");
    }

    @Test
    void completionInsertsAGlobal() throws IOException {
        openScriptOnANewLine();
        assertHas(in("type Serv", "key ctrl+space", "screen"), "ServerEvents");
        in("key enter", "key ctrl+s");
        assertTrue(Files.readString(script).contains("\nServerEvents"), Files.readString(script));
    }

    @Test
    void hoverShowsDocsAndTheLiveScopesUnresolvedGlobalsMarker() throws IOException {
        Files.writeString(gameDir.resolve("kubejs/server_scripts/hover.js"),
                "console.log(JavaMath.max(1, mystery.size()), '<rainbow>hi</rainbow>')\n"
                        + "ItemEvents.rightClicked(e => console.log(Item.of('minecraft:stone'), bogus))\n");
        in("/kubejsstudio files", "click kubejs", "click server_scripts", "click hover.js");
        assertHas(in("hover log"), "shows: 'log(arg0: Object...): void' / 'Log a message to the KubeJS log'");
        // KubeJS bound its globals into its scopes: the index is complete, so an unknown global is flagged,
        // also where it is a bare value, while KubeJS's own event groups and wrapper members are known
        assertHas(in("hover mystery"), "shows: 'Warning' / 'Unresolved reference mystery'");
        assertHas(in("hover bogus"), "shows: 'Warning' / 'Unresolved reference bogus'");
        assertHas(in("hover ItemEvents", "hover of"), "shows: 'ItemEvents: ItemEvents'", "shows: 'of(arg0: String): ItemStack'");
        assertHas(in("hover JavaMath"), "shows: 'JavaMath: Math'");
        // without emberstextapi in the mod list, markup is a plain string
        assertHas(in("hover rainbow"), "no tooltip");
    }

    @Test
    void tomlAndHeaderRulesMarkADuplicateKeyAnUnterminatedStringAndAnAbsentMod() throws IOException {
        write(gameDir, "config/test.toml", "[general]\ndisplayName = \"one\"\ndisplayName = 2\ntitle = \"open\n");
        write(gameDir, "kubejs/startup_scripts/head.js", "// requires: absentmod\nconsole.log(1)\n");
        in("/kubejsstudio files", "click kubejs", "click startup_scripts", "click head.js");
        assertHas(in("hover absentmod"), "shows: 'Warning' / 'Mod absentmod is not loaded; this script will be'");
        in("click config", "click test.toml");
        assertHas(in("hover displayName = 2"), "shows: 'Error' / 'Duplicate key displayName'");
        assertHas(in("hover open"), "shows: 'Error' / 'Unterminated string'");
    }

    @Test
    void reloadReportsASyntaxErrorOnItsLine() throws IOException {
        openScriptOnANewLine();
        in("type e.shaped(]", "key ctrl+s", "click Console", "click Reload", "tick 25");
        int line = (int) Files.readString(script).lines().count();
        assertHas(game.input("screen"), "1 error", "error server_scripts/main.js:" + line + "  syntax error");
    }
}
