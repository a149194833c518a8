/*
 * Lets a texture be switched to linear filtering for good: kjs$forceLinear sets a per-instance
 * flag, and each later setFilter call on that texture gets its blur argument forced true.
 */
package dev.pellatec.kubejsstudio.mixin;

import dev.pellatec.kubejsstudio.client.StudioLinearTexture;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Forces linear filtering in setFilter() on textures marked via {@code kjs$forceLinear()}.
 */
@Mixin(AbstractTexture.class)
public class AbstractTextureMixin implements StudioLinearTexture {

    @Unique
    private boolean kjs$linear;

    @Override
    public void kjs$forceLinear() {
        this.kjs$linear = true;
    }

    @ModifyVariable(method = "setFilter(ZZ)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private boolean kjs$linearStudioFont(boolean blur) {
        // The first boolean argument is replaced at HEAD, so setFilter(false, …) on a marked
        // texture runs as setFilter(true, …). Once set, the flag is never cleared here.
        return blur || this.kjs$linear;
    }
}
