/*
 * Gives read and write access to a ShaderInstance's blend mode through casts to this interface.
 */
package dev.pellatec.kubejsstudio.mixin;

import com.mojang.blaze3d.shaders.BlendMode;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces a shader's blend mode.
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {

    @Accessor("blend")
    BlendMode kjs$getBlend();

    @Mutable
    @Accessor("blend")
    void kjs$setBlend(BlendMode blend);
}
