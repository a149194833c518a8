/*
 * Tests the Files tab on one booted game. The tests open main.js through Play.openScript, edit it
 * with typed keys, and check the bytes on disk after a save, a format or an explorer action. Two
 * settings turned off at boot make each test start with a folded explorer and no open tabs, and an
 * Escape after each test closes the screen. The tests share main.js and the kubejs folder, so each
 * asserts only what it changed, such as the end of the file or the files it created.
 */
package dev.pellatec.kubejsstudio.client.ui.screen;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.Settings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.openScript;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Files tab: the explorer over the game dir, the script editor with its inserts, saves, reloads and console. */
class FilesJobsTest {
    @TempDir static Path gameDir;
    static Main game;
    /**
     * The shared script; its starting text is a recipes handler that the insert test's expected
     * output builds on.
     */
    static Path script;

    @BeforeAll
    static void boot() throws IOException {
        script = write(gameDir, "kubejs/server_scripts/main.js", "ServerEvents.recipes(event => {\n})\n");
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
        // each test opens a fresh Files tab: explorer folded, no tabs
        Settings.keepWorkspace = false;
        Settings.restoreSession = false;
    }

    /**
     * Closes the screen so the next test opens a fresh Files tab.
     */
    @AfterEach
    void close() {
        game.input("key escape");
    }

    @Test
    void openEditAndSaveAtomicallyKeepingPermissions() throws IOException {
        // Set before the save so the check after it shows the atomic save keeps the original mode
        // instead of the temp file's.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        openScript();
        // The title marks the tab as modified until it is saved.
        assertHas(in("type // edited", "screen"), "main.js  •  modified");
        assertHas(in("key ctrl+s", "screen"), "Saved kubejs/server_scripts/main.js");
        assertTrue(Files.readString(script).endsWith("// edited"));
        // Only main.js may remain in the folder; a leftover temp file from the atomic save would
        // make the count 2.
        try (var siblings = Files.list(script.getParent())) {
            assertEquals(1, siblings.count(), "the temporary file of the atomic save is gone");
        }
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(script)));
    }

    @Test
    void fileChangedOnDiskIsSkippedBySaveAllAndOverwrittenOnlyOnConfirm() throws IOException {
        openScript();
        game.input("type // mine");
        // Another writer changes the file after it was opened, and the mtime is pushed 10 seconds
        // ahead so it surely differs from the one seen at open.
        Files.writeString(script, "// theirs\n");
        Files.setLastModifiedTime(script, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
        // Save All skips the changed file and reports the count instead of overwriting it.
        assertHas(in("key ctrl+shift+s", "screen"), "Saved 0, skipped 1 changed on disk");
        assertEquals("// theirs\n", Files.readString(script));
        // A single save of the same file asks for confirmation instead.
        assertHas(in("click ContentView", "key ctrl+s", "screen"), "changed on disk since you opened it");
        // Only the explicit Overwrite writes the editor's text over the other writer's change.
        game.input("click Overwrite");
        assertTrue(Files.readString(script).endsWith("// mine"));
    }

    @Test
    void explorerCreatesRenamesAndDeletes() {
        Path kubejs = gameDir.resolve("kubejs");
        in("/kubejsstudio files", "rclick kubejs", "click New Folder", "type lib", "key enter");
        assertTrue(Files.isDirectory(kubejs.resolve("lib")));
        in("rclick lib", "click New File", "type util.js", "key enter");
        assertTrue(Files.isRegularFile(kubejs.resolve("lib/util.js")));
        // A new file opens in the editor, whose header shows its path.
        assertHas(game.input("screen"), "kubejs/lib/util.js");

        // The new file's tab is closed first, so the rename acts on a file that is not open.
        in("click ContentView", "key ctrl+w", "rclick util.js", "click Rename");
        // The rename field starts with the old name, which seven backspaces clear one character at
        // a time.
        for (int i = 0; i < "util.js".length(); i++) game.input("key backspace");
        in("type helpers.js", "key enter");
        assertFalse(Files.exists(kubejs.resolve("lib/util.js")));
        assertTrue(Files.isRegularFile(kubejs.resolve("lib/helpers.js")));

        in("rclick lib", "click Delete");
        // Deleting a folder asks first and counts what is inside: here the one renamed file.
        assertHas(game.input("screen"), "Delete folder lib and 1 item(s)?");
        game.input("click Delete");
        assertFalse(Files.exists(kubejs.resolve("lib")));
    }

    @Test
    void aRightClickElsewhereWhileNamingRenamesNothing() throws IOException {
        write(gameDir, "kubejs/a.js", "");
        write(gameDir, "kubejs/b.js", "");
        // A right-click on another file while the rename is being typed cancels it, so neither
        // file is renamed or moved.
        in("/kubejsstudio files", "click kubejs", "rclick a.js", "click Rename", "type x", "rclick b.js", "key escape",
                "click kubejs");
        assertTrue(Files.isRegularFile(gameDir.resolve("kubejs/a.js")));
        assertTrue(Files.isRegularFile(gameDir.resolve("kubejs/b.js")));
    }

    @Test
    void insertsItemRecipeApiSymbolAndSnippet() throws IOException {
        openScript();
        // Each insert goes in at the caret: the item picker adds the quoted item id, and the
        // recipe list adds the recipe's JSON.
        in("click Item", "click Stick", "click Done");
        in("click Recipe", "click minecraft:torch");
        // The API search inserts the symbol with its event argument, and Ctrl+J offers snippets
        // such as a shaped recipe.
        in("click ContentView", "key ctrl+p", "type ServerEvents.rec", "click event");
        in("click ContentView", "key ctrl+j", "click Shaped recipe");
        in("click ContentView", "key ctrl+s");
        // The expected handler has an empty indented line, which shows where the inserted symbol's
        // body leaves the caret.
        assertHas(Files.readString(script), "'minecraft:stick'", "\"id\": \"minecraft:torch\"",
                "ServerEvents.recipes(event => {\n  \n})", "event.shaped(");
    }

    @Test
    void formatLaysOutAScriptAndPrettyPrintsAJsonFile() throws IOException {
        Path js = write(gameDir, "kubejs/startup_scripts/fmt.js",
                "StartupEvents.registry('item',event=>{event.create('ruby');event.create('opal')})\n");
        Path json = write(gameDir, "kubejs/data/test/recipe/fmt.json",
                "{\"type\":\"minecraft:crafting_shapeless\",\"group\":null,\"result\":{\"id\":\"minecraft:torch\"}}");
        in("/kubejsstudio files", "click kubejs", "click startup_scripts", "click fmt.js");
        assertHas(in("click Format", "screen"), "Label 'Formatted'");
        in("click ContentView", "key ctrl+s");
        // Format adds a space after the argument comma and two-space indents each statement, and
        // leaves the arrow without spaces.
        assertEquals("StartupEvents.registry('item', event=>{\n  event.create('ruby');\n  event.create('opal')\n})\n",
                Files.readString(js));
        in("click data", "click test", "click recipe", "click fmt.json");
        in("click Format", "click ContentView", "key ctrl+s");
        // JSON is pretty-printed with two-space indents, keeps the null value and ends without a
        // trailing newline.
        assertEquals("{\n  \"type\": \"minecraft:crafting_shapeless\",\n  \"group\": null,\n  \"result\": {\n    \"id\": \"minecraft:torch\"\n  }\n}",
                Files.readString(json));
    }

    @Test
    void missingLangKeysAreOfferedOnLangFilesOnly() throws IOException {
        // An empty JSON object, so every key the game has in minecraft would count as missing.
        write(gameDir, "kubejs/assets/minecraft/lang/en_us.json", "{\n}\n");
        openScript();
        // A script tab offers no Missing keys action.
        assertFalse(game.input("screen").contains("Missing keys"));
        // every minecraft element the stand-in game registers has its translation
        assertHas(in("click assets", "click minecraft", "click lang", "click en_us.json",
                "click Missing keys", "screen"), "No missing keys for minecraft");
    }

    @Test
    void reloadTargetsAndConsoleCommandsRunOnTheServer() {
        openScript();
        game.input("click Console");
        // Each reload target runs its command on the server, and the console echoes the command it
        // ran.
        assertHas(in("click Reload", "screen"), "Reloaded server_scripts", "Ran /kubejs reload server-scripts");
        assertHas(in("click ▾", "click Reload startup scripts", "screen"), "Ran /kubejs reload startup-scripts");
        assertHas(in("click ▾", "click Reload /reload (data)", "screen"), "Reloading!", "Ran /reload");
        // The console's text field runs any typed command, which is echoed with a leading "> ".
        in("click TextField[1]", "type kubejs reload client-scripts", "key enter");
        assertHas(game.input("screen"), "> kubejs reload client-scripts", "Reloaded client_scripts");
    }
}
