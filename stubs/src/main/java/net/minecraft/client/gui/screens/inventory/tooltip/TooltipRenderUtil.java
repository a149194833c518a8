// Stand-in for the game's tooltip background painter: draws nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Mixins;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class TooltipRenderUtil {

    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            @Nullable Identifier background) {
        Mixins.cancelsAtHead(TooltipRenderUtil.class, "extractTooltipBackground", null, graphics, x, y, width, height, background);
    }

    private TooltipRenderUtil() {
    }
}
