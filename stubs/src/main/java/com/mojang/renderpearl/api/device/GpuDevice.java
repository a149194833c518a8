// Stand-in for the renderer's GPU device: makes buffers, textures, views and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

public class GpuDevice {
    private static final int MAX_TEXTURE_SIZE = 16384;

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        if (width <= 0 || height <= 0 || width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            throw new IllegalArgumentException("texture '" + label.get() + "' cannot be " + width + "x" + height);
        }
        return new GpuTexture(label, usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(new Limits(MAX_TEXTURE_SIZE));
    }

    public record DeviceInfo(Limits limits) {
    }

    public record Limits(int maxTextureSize) {
        public int maxTextureSizeForFormat(GpuFormat format) {
            return maxTextureSize;
        }
    }
}
