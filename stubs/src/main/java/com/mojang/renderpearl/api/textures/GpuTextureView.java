// Stand-in for a view of a GPU texture.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) implements AutoCloseable {
    @Override
    public void close() {
    }
}
