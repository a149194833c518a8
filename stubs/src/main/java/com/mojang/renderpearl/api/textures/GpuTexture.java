// Stand-in for the renderer's GPU texture: its label, usage, format and size; it holds no texels.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.function.Supplier;

public class GpuTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public GpuFormat getFormat() {
        return format;
    }

    @Override
    public void close() {
    }
}
