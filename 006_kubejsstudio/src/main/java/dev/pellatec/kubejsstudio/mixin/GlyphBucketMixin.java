package dev.pellatec.kubejsstudio.mixin;

import com.lowdragmc.lowdraglib2.client.font.GlyphBucket;

import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a Studio screen is open, every glyph selects bucket 0 instead of the one chosen from the
 * transform. Outside Studio the original selection is used.
 */
@Mixin(value = GlyphBucket.class, remap = false)
public class GlyphBucketMixin {

    /**
     * Setting a return value at HEAD cancels select, so while a Studio screen is open the
     * transform-based bucket choice never runs.
     */
    @Inject(method = "select(FFFF)I", at = @At("HEAD"), cancellable = true)
    private static void kjs$studioDistanceField(float width, float height, float x, float y, CallbackInfoReturnable<Integer> cir) {
        if (StudioUi.isStudioScreen()) cir.setReturnValue(0);
    }
}
