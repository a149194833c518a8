package dev.pellatec.kubejsstudio.mixin;

import com.google.gson.JsonObject;

import com.lowdragmc.lowdraglib2.client.font.GlyphBucket;
import com.lowdragmc.lowdraglib2.client.font.LDFonts;

import dev.latvian.mods.kubejs.recipe.KubeRecipe;
import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.core.introspect.RawDataStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.Mixins;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.event.ModifyRecipeJsonsEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mixins named in kubejsstudio.mixins.json run at the stand-ins' injection points. */
class MixinHandlersTest {
    @TempDir static Path gameDir;
    static Main game;

    @BeforeAll
    static void boot() throws Exception {
        Path recipe = gameDir.resolve("kubejs/data/test/recipe/noted_bread.json");
        Files.createDirectories(recipe.getParent());
        Files.writeString(recipe, """
                {"type": "minecraft:crafting_shaped", "_note": "kept as written",
                 "key": {"#": "minecraft:wheat"}, "pattern": ["###"], "result": {"count": 1, "id": "minecraft:bread"}}""");
        game = Main.boot(gameDir, "--mods", "kubejs,jei");
    }

    @Test
    void capturedRawJsonShowsInTheRecipesTabAndAKubeRemovalHidesIt() {
        game.input("/kubejsstudio recipes");
        String out = game.input("rclick test:noted_bread");
        String copied = Minecraft.getInstance().keyboardHandler.getClipboard();
        assertTrue(copied.contains("\"_note\": \"kept as written\""), out + copied);
        game.input("key escape");

        Identifier id = Identifier.parse("test:gone");
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        new ModifyRecipeJsonsEvent(null, Map.of(id, json));
        assertEquals(json, RawDataStore.recipe(id));
        RecipesKubeEvent event = new RecipesKubeEvent();
        event.remove(new KubeRecipe(id, json));
        event.applyChanges(new LinkedHashMap<>(Map.of(id, json)));
        assertNull(RawDataStore.recipe(id));
    }

    @Test
    void fontAndTooltipHandlersActOnlyUnderStudio() {
        Settings.uiFont = Settings.DEF_UI_FONT;
        List<Component> lines = List.of(Component.literal("tip"));
        game.input("/kubejsstudio recipes");
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        graphics.setComponentTooltipForNextFrame(Minecraft.getInstance().font, lines, 0, 0, null);
        assertEquals(new FontDescription.Resource(Identifier.parse(Settings.DEF_UI_FONT)),
                graphics.getTooltipForNextFrame().get(0).getStyle().getFont());
        assertTrue(Mixins.cancelsAtHead(TooltipRenderUtil.class, "extractTooltipBackground", null, graphics, 0, 0, 9, 9, null));
        assertEquals(0, (Integer) Mixins.returnAtHead(GlyphBucket.class, "select", null, 8f, 8f, 2f, 2f));
        assertNull(Mixins.returnAtHead(LDFonts.class, "font", null));
        Settings.uiFont = "emberstextapi:norse";
        assertSame(Minecraft.getInstance().font, Mixins.returnAtHead(LDFonts.class, "font", null));
        Settings.uiFont = Settings.DEF_UI_FONT;
        game.input("key escape");

        graphics.setTooltipForNextFrame(Minecraft.getInstance().font, lines, Optional.empty(), 0, 0, null);
        assertSame(lines, graphics.getTooltipForNextFrame());
        assertFalse(Mixins.cancelsAtHead(TooltipRenderUtil.class, "extractTooltipBackground", null, graphics, 0, 0, 9, 9, null));
        assertNull(Mixins.returnAtHead(GlyphBucket.class, "select", null, 8f, 8f, 2f, 2f));
    }
}
