// Stand-in for the renderer's GPU texture: its format; it holds no texels.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.function.Supplier;

public class GpuTexture implements AutoCloseable {
    private final GpuFormat format;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height) {
        this.format = format;
    }

    public GpuFormat getFormat() {
        return format;
    }

    @Override
    public void close() {
    }
}
