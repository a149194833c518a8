// Stand-in for the renderer's global state: the GPU device, the sampler cache, compiled pipelines, the render thread and the tasks that run once GPU work lands.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.Nullable;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();
    @Nullable
    private static Thread renderThread;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread; the client does this as it starts. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The pipeline ready to draw with; nothing is compiled here, so every pipeline is ready. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return pipeline;
    }

    @Nullable
    public static RenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return pipeline;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /** Queues a task to run once the GPU work issued before it has landed. */
    public static void queuePendingTask(Runnable task) {
        PENDING.add(task);
    }

    /** Runs the tasks whose GPU work has landed: here, every queued one. */
    public static void executePendingTasks() {
        for (int n = PENDING.size(); n > 0; n--) {
            PENDING.remove().run();
        }
    }
}
