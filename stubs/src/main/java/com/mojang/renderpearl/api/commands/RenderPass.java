// Stand-in for a render pass: keeps the bound pipeline; drawing does nothing.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class RenderPass implements AutoCloseable {
    private final Supplier<String> label;
    @Nullable
    private RenderPipeline pipeline;

    RenderPass(Supplier<String> label) {
        this.label = label;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void draw(int vertices, int instances, int firstVertex, int firstInstance) {
        if (pipeline == null) {
            throw new IllegalStateException("render pass '" + label.get() + "' draws without a pipeline");
        }
    }

    @Override
    public void close() {
    }
}
