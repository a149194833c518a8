/*
 * Runs at the start of the static font lookup and replaces its result with the client's vanilla
 * font only when both checks below pass. Otherwise the lookup runs unchanged.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Early-exit {@code LDFonts.font()} under Studio to the vanilla Font when vanilla text is enabled in
 * the settings.
 */
@Mixin(value = LDFonts.class, remap = false)
public class LDFontsMixin {

    @Inject(method = "font", at = @At("HEAD"), cancellable = true)
    private static void kjs$studioVanillaFont(CallbackInfoReturnable<Font> cir) {
        // Both conditions must hold. The settings flag is tested first, so the screen check is
        // skipped when vanilla text is off.
        if (Settings.vanillaText() && StudioUi.isStudioScreen()) {
            cir.setReturnValue(Minecraft.getInstance().font);
        }
    }
}
