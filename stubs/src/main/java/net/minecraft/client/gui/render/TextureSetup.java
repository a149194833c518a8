// Stand-in for the game's texture binding of a GUI draw: the texture views and samplers it samples.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

public record TextureSetup(@Nullable GpuTextureView texture0, @Nullable GpuSampler sampler0) {
    public static TextureSetup noTexture() {
        return new TextureSetup(null, null);
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
