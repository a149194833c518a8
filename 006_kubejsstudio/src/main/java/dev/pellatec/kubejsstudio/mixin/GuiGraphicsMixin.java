package dev.pellatec.kubejsstudio.mixin;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Two Studio hooks on the GUI graphics context: (1) style native tooltips with the configured UI
 * font while a Studio screen is open, and (2) report Studio's view size as the GUI width and height
 * during a scaled pass.
 */
@Mixin(GuiGraphicsExtractor.class)
public class GuiGraphicsMixin {

    @ModifyVariable(
            method = {
                "setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;IILnet/minecraft/resources/Identifier;)V",
                "setComponentTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;IILnet/minecraft/resources/Identifier;)V"},
            at = @At("HEAD"),
            argsOnly = true)
    private List<Component> kjs$studioTooltipFont(List<Component> lines) {
        Identifier font = Settings.font(Settings.uiFont);
        // With no UI font configured or outside Studio, the original list is returned untouched
        // and vanilla tooltip styling applies.
        if (font == null || !StudioUi.isStudioScreen()) return lines;
        // Resolved once per call and shared by every line.
        FontDescription desc = new FontDescription.Resource(font);
        // Each line is copied, so the incoming components are left unchanged. toList() gives an
        // unmodifiable list, which replaces the tooltip argument.
        return lines.stream().map(line -> line.copy().withStyle(style ->
                style.withFont(desc))).toList();
    }

    @Inject(method = "guiWidth", at = @At("HEAD"), cancellable = true)
    private void kjs$studioGuiWidth(CallbackInfoReturnable<Integer> cir) {
        // Outside a scaled pass guiWidth runs normally. Inside one, Studio's view width replaces
        // it.
        if (!StudioUi.inScaledPass()) return;
        cir.setReturnValue(StudioUi.viewWidth());
    }

    @Inject(method = "guiHeight", at = @At("HEAD"), cancellable = true)
    private void kjs$studioGuiHeight(CallbackInfoReturnable<Integer> cir) {
        // Must stay paired with the width hook, or a scaled pass reports mismatched dimensions.
        if (!StudioUi.inScaledPass()) return;
        cir.setReturnValue(StudioUi.viewHeight());
    }

}
