/*
 * Tests that the Studio starts with the game and that its keys and its /kubejsstudio client
 * command open each tab. The tests run in a fixed order on one game because they depend on each
 * other. The first expects K to open Recipes, the second ends by checking that K reopens the last
 * tab opened, and the third quits the game, so it must run last.
 */
package dev.pellatec.kubejsstudio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod starts with the game: its keys and its client command open the Studio's screens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StudioStartTest {
    /**
     * Shared by the ordered tests, so files written in one test stay for the ones after it.
     */
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Play.boot(gameDir, "--mods", "kubejs,jei");
        // The quest mod binds K to its book too; the player gives that one another key, as in the controls.
        EqKeys.OPEN.setKey(InputConstants.UNKNOWN);
    }

    /**
     * Returns the output so a caller can inspect what closing printed.
     */
    private static String close() {
        return game.input("key escape");
    }

    @Test
    @Order(1)
    void openKeyOpensLastTabAndShiftOpensGallery() {
        // Before any tab has been opened, K opens Recipes.
        assertHas(game.input("key K"), "screen opened: StudioScreen 'Recipes'");
        close();
        // Shift+K opens the widget gallery instead, which holds a SlotGrid.
        assertHas(game.input("key shift+K"), "screen opened: StudioScreen 'Kit Gallery'");
        assertHas(game.input("screen"), "SlotGrid");
        close();
    }

    @Test
    @Order(2)
    void commandOpensEachTabWithItsRows() {
        assertHas(game.input("/kubejsstudio recipes"), "'Recipes'");
        assertHas(game.input("screen"), "minecraft:oak_planks");
        close();
        assertHas(game.input("/kubejsstudio tags"), "'Tags'");
        assertHas(game.input("screen"), "minecraft:logs");
        close();
        assertHas(game.input("/kubejsstudio loot"), "'Loot'");
        assertHas(game.input("screen"), "minecraft:blocks/");
        close();
        assertHas(game.input("/kubejsstudio properties"), "'Properties'");
        assertHas(game.input("screen"), "Cobblestone");
        close();
        assertHas(game.input("/kubejsstudio create"), "'Create'");
        close();
        assertHas(game.input("/kubejsstudio files"), "'Files'");
        assertHas(game.input("screen"), "config");
        close();
        // K now reopens Files, the last tab opened above.
        assertHas(game.input("key K"), "'Files'");
        close();
    }

    @Test
    @Order(3)
    void reloadRebuildsTheOpenTabAndLogoutDropsRetainedTabs() throws IOException {
        game.input("/kubejsstudio tags");
        // Written after boot into a separate datapack folder, so the tag appears only after the
        // /reload below.
        write(gameDir, "datapacks/extra/data/kubejsstudio/tags/item/gems.json", "{\"values\": [\"minecraft:diamond\"]}");
        game.input("/reload");
        // A tick lets the reload finish and the open Tags tab rebuild before its rows are read.
        game.input("tick");
        assertHas(game.input("screen"), "kubejsstudio:gems");
        close();
        // The closed Tags tab is still retained, so it can be shown again.
        assertTrue(StudioSession.show("tags"));
        close();
        // Quitting drops retained tabs; no later test can use the game after this.
        game.quit();
        assertFalse(StudioSession.show("tags"));
    }
}
