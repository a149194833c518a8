// Stand-in for the game's built-in render pipelines: named handles passed to GUI draw calls, and the GPU device's pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {

    public static final RenderPipeline GUI = new RenderPipeline("gui");
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline GUI_TEXT_HIGHLIGHT = new RenderPipeline("gui_text_highlight");
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline BLIT_DEPTH_BOUNDS = gpu("blit_depth_bounds", GpuFormat.RGBA32_FLOAT);
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline OIT_DEPTH_BOUNDS_CULL = gpu("oit_depth_bounds_cull", GpuFormat.RGBA32_FLOAT);
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline OIT_COMPOSITE = gpu("oit_composite", GpuFormat.RGBA8_UNORM);

    private RenderPipelines() {
    }

    /** A pipeline the GPU device runs, drawing into one colour target of {@code format}. */
    private static com.mojang.renderpearl.api.pipeline.RenderPipeline gpu(String name, GpuFormat format) {
        return com.mojang.renderpearl.api.pipeline.RenderPipeline.builder()
                .withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withColorTargetState(0, new ColorTargetState(Optional.empty(), format, 15))
                .build();
    }
}
