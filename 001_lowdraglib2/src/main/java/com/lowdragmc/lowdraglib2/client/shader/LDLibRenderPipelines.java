package com.lowdragmc.lowdraglib2.client.shader;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Optional;

/**
 * LDLib2's own render pipelines.
 */
public final class LDLibRenderPipelines {
    /**
     * Packs one RGB frame into I420: a full-screen triangle over an R8 target whose texels are the luma plane and
     * the two chroma planes back to back. It samples {@code Source} and reads the block {@code I420Params}.
     */
    public static final RenderPipeline UITEST_I420 = RenderPipeline.builder()
            .withLocation(LDLib2.id("pipeline/uitest_i420"))
            .withColorTargetState(0, new ColorTargetState(Optional.empty(), GpuFormat.R8_UNORM, 1))
            .build();

    private LDLibRenderPipelines() {
    }
}
