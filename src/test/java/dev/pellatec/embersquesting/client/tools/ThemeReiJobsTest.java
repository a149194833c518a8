/*
 * Boots one client with REI alongside a single quest, then runs ordered tests that build on each
 * other. The first test creates and applies the sunset theme, the second lists it and tries to
 * make it again, and the third opens the editor to query REI's drop targets. The order annotations
 * matter: listing and editing sunset only works after the first test has created it.
 */
package dev.pellatec.embersquesting.client.tools;

import dev.pellatec.kubejsstudio.Play;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client's /eq theme command beside the server's /eq, and REI's plugin with REI present. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThemeReiJobsTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void boot() throws IOException {
        // Takes the Studio's open key off K, so K reaches the quest book in the third test.
        Files.writeString(gameDir.resolve("options.txt"), "key_key.kubejsstudio.open:key.keyboard.unknown\n");
        Path quest = gameDir.resolve("config/embersquesting/main/intro/start.json");
        Files.createDirectories(quest.getParent());
        Files.writeString(quest, "{\"title\": \"First Steps\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        Files.writeString(quest.resolveSibling("chapter.json"), "{\"title\": \"Getting Started\"}");
        // Boots with REI loaded, so the plugin test has REI present.
        Play.boot(gameDir, "--mods", "roughlyenoughitems");
    }

    @Test
    @Order(1)
    void themeNewWritesItsPackAndAppliesItInTheDock() throws IOException {
        assertHas(in("/eq theme new sunset modern"), "screen opened: QuestScreen");
        Path json = gameDir.resolve("resourcepacks/sunset/assets/sunset/lss/themes/sunset.json");
        // A new theme records the base named in the command and starts with the default accent
        // shown here.
        assertHas(Files.readString(json), "\"base\": \"modern\"", "\"accent\": \"#5b9cff\"");
        assertTrue(Files.exists(gameDir.resolve("resourcepacks/sunset/pack.mcmeta")));
        // The client config stores the applied theme under its namespaced id, pack namespace then
        // name.
        assertHas(Files.readString(gameDir.resolve("config/embersquesting/client.json")), "\"theme\": \"sunset:sunset\"");
        assertHas(in("screen"), "#eq_theme_accent", "'#5b9cff'");
        in("key escape");
    }

    @Test
    @Order(2)
    void themeListNamesEachThemeAndTheServersEqStillAnswers() {
        // The count covers the built-in modern theme plus sunset from the first test.
        assertHas(in("/eq theme list"), "2 quest themes:", "modern (Modern), based on modern, from built in",
                "sunset:sunset (Sunset), based on modern");
        // The name minecraft is refused as a theme pack.
        assertHas(in("/eq theme new minecraft modern"), "minecraft is taken by the game or this mod");
        // A theme made twice points at the command that edits it, under the id that command knows.
        assertHas(in("/eq theme new sunset modern"), "edit it with /eq theme edit sunset:sunset");
        assertHas(in("/eq theme edit sunset:sunset", "screen"), "#eq_theme_accent");
        in("key escape");
        // The server's own /eq subcommands still answer even though the client registers /eq
        // theme.
        assertHas(in("/eq reload"), "Quests reloaded");
    }

    @Test
    @Order(3)
    void reisPluginOffersTheEditorsDropTargets() {
        // Opens the book and the editor, waits two ticks, then opens intro/start in the editor, so
        // an editor page exists for REI to drop onto.
        in("key K", "click Edit", "tick 2", "rclick intro/start", "click Edit");
        assertHas(in("/rei drag minecraft:stick 0 0"), "[rei] drop target Rectangle");
    }
}
