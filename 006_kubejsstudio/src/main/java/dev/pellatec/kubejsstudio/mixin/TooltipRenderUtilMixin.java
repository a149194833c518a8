package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-skins the tooltip background under Studio: the vanilla background is cancelled and a rounded
 * panel with a border in the current palette is drawn instead.
 */
@Mixin(TooltipRenderUtil.class)
public class TooltipRenderUtilMixin {

    @Inject(method = "extractTooltipBackground", at = @At("HEAD"), cancellable = true)
    private static void kjs$studioBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h, Identifier background, CallbackInfo ci) {
        // Returning without cancelling lets the vanilla background draw as usual.
        if (!StudioUi.isStudioScreen()) return;
        var p = Palette.current();
        var radius = new Vector4f(3.0F);
        var ctx = GUIContext.of(graphics, 0, 0, 0.0F);
        // The panel reaches 3 pixels past the given box on every side. For x=10 and w=100 it
        // starts at 7 and is 106 wide.
        ctx.fillRoundedRect(x - 3, y - 3, w + 6, h + 6, radius, p.panelBg());
        // The border is drawn after the fill so it sits on top. It uses the same rectangle and
        // corner radius, with a width of 1.
        ctx.borderRoundedRect(x - 3, y - 3, w + 6, h + 6, radius, 1.0F, p.edge());
        // Cancelling only after drawing keeps the vanilla background from also rendering.
        ci.cancel();
    }
}
