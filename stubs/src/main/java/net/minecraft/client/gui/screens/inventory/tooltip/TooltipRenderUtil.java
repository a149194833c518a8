// Stand-in for the game's tooltip background painter: draws its background and frame sprites into the graphics, which keep them.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Mixins;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Draws background then frame sprites, nine pixels out per side, once a Mixins cancel check
 * passes.
 */
public final class TooltipRenderUtil {

    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            @Nullable Identifier background) {
        if (Mixins.cancelsAtHead(TooltipRenderUtil.class, "extractTooltipBackground", null, graphics, x, y, width, height, background)) {
            return;
        }
        Identifier sprite = background != null ? background : Identifier.withDefaultNamespace("tooltip");
        for (String part : new String[] {"/background", "/frame"}) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite.withSuffix(part), x - 9, y - 9, width + 18, height + 18);
        }
    }

    private TooltipRenderUtil() {
    }
}
