// Stand-in for the game's GPU texture base: nothing is uploaded, so closing frees nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    private final GpuTextureView textureView = new GpuTextureView();

    public GpuTextureView getTextureView() {
        return textureView;
    }

    @Override
    public void close() {
    }
}
