// Stand-in for the renderer's command encoder: buffer writes land in the buffer; textures hold no texels, so draws, clears and texture copies do nothing and a texture read back leaves the buffer as it was.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

public class CommandEncoder {

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        try (var mapped = slice.buffer().map(false, true)) {
            mapped.data().put(Math.toIntExact(slice.offset()), data, data.position(), data.remaining());
        }
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return new RenderPass(label);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label);
    }

    /** Copies a texture into a buffer; {@code done} runs once the copy has landed, among the render system's pending tasks. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        RenderSystem.queuePendingTask(done);
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
            int sourceX, int sourceY, int width, int height) {
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
    }
}
