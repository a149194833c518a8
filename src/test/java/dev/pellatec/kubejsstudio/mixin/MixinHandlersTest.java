package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonNull;

import dev.pellatec.kubejsstudio.Play;
import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.pellatec.kubejsstudio.Play.assertHas;
import static dev.pellatec.kubejsstudio.Play.in;
import static dev.pellatec.kubejsstudio.Play.write;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Studio's mixins in the started game: recipes' raw JSON captured on reload, tooltips and fonts under Studio. */
class MixinHandlersTest {
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() throws Exception {
        write(gameDir, "kubejs/server_scripts/main.js", "let s = '<rainbow>hi</rainbow>'\n");
        write(gameDir, "config/kubejsstudio/settings.json", """
                {"uiFont": "emberstextapi:norse", "guiScaleMode": "fixed", "guiScaleFixed": 1}""");
        game = Play.boot(gameDir, "--mods", "kubejs,jei,emberstextapi");
    }

    @Test
    void aDataPackRecipeCapturedOnReloadIsCopiedAsWrittenAndAKubeRemovalHidesIt() throws IOException {
        write(gameDir, "kubejs/data/test/recipe/noted_bread.json", """
                {"type": "minecraft:crafting_shaped", "_note": "kept as written",
                 "key": {"#": "minecraft:wheat"}, "pattern": ["###"], "result": {"count": 1, "id": "minecraft:bread"}}""");
        String out = in("/reload", "/kubejsstudio recipes", "rclick test:noted_bread", "key escape");
        String copied = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertTrue(copied.contains("\"_note\": \"kept as written\""), out + copied);
        // KubeJS runs no scripts here; a recipe it removed is captured as a removal mark, which hides the data-pack one
        RawDataStore.replaceKubeRecipes(Map.of(Identifier.parse("test:noted_bread"), JsonNull.INSTANCE));
        assertNull(RawDataStore.recipe(Identifier.parse("test:noted_bread")));
    }

    @Test
    void tooltipAndFontHandlersActOnlyUnderStudio() {
        // settings.json: the UI font is Embers Text's, and Studio lays out at half the game's GUI scale
        String studio = in("/kubejsstudio recipes", "hover Queue");
        // placed inside Studio's view (twice the game's GUI width), in the UI font, with its text in the game's
        // font, on Studio's own background
        assertHas(studio, "tooltip at 866,466: 'Add this recipe", "[font emberstextapi:norse] [game font]");
        assertFalse(studio.contains("[game background]"), studio);
        String jei = in("key escape", "/jei recipe minecraft:stick", "hover Edit in Studio");
        assertHas(jei, "tooltip at 439,228: 'Edit in Studio' [game background]");
        game.input("key escape");
    }

    @Test
    void withEmbersTextListedAMarkupStringPreviewsOnHover() {
        in("/kubejsstudio files", "click kubejs", "click server_scripts", "click main.js");
        assertHas(in("hover rainbow"), "shows: 'Embers Text preview' / '<rainbow>hi</rainbow>'");
        game.input("key escape");
    }
}
