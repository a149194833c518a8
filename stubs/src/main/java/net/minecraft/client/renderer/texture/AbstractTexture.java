// Stand-in for the game's GPU texture base: nothing is uploaded, so closing frees nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    private final GpuTextureView textureView = new GpuTextureView();

    public GpuTextureView getTextureView() {
        return textureView;
    }

    @Override
    public void close() {
    }
}
