// Stand-in for LDLib2's client drawing helper: rectangles draw nothing; item tooltips come from the stack.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class DrawerHelperClient {
    private DrawerHelperClient() {
    }

    public static void drawSolidRect(GUIContext context, float x, float y, float width, float height, int color) {
    }

    public static void drawSolidRect(GUIContext context, RenderPipeline pipeline, float x, float y, float width,
                                     float height, int color) {
    }

    public static List<Component> getItemToolTip(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        Item.TooltipContext context = mc.level == null ? Item.TooltipContext.EMPTY : Item.TooltipContext.of(mc.level);
        TooltipFlag flag = mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL;
        return stack.getTooltipLines(context, mc.player, flag);
    }
}
