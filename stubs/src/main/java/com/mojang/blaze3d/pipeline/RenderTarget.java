// Stand-in for the renderer's render target: a colour and a depth texture of one size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jetbrains.annotations.Nullable;

public abstract class RenderTarget {
    public int width;
    public int height;
    @Nullable
    protected GpuTexture colorTexture;
    @Nullable
    protected GpuTextureView colorTextureView;
    @Nullable
    protected GpuTexture depthTexture;

    protected RenderTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        this.width = width;
        this.height = height;
        var device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color", 15, color, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        depthTexture = device.createTexture(() -> label + " / Depth", 15, depth, width, height, 1, 1);
    }

    @Nullable
    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    @Nullable
    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    @Nullable
    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * Only drops the references here; the game's RenderTarget closes its textures and views as it
     * lets them go.
     */
    public void destroyBuffers() {
        colorTexture = null;
        colorTextureView = null;
        depthTexture = null;
    }
}
