// Stand-in for the game's built-in render pipelines: named handles passed to draw calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {

    public static final RenderPipeline GUI = new RenderPipeline("gui");
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline GUI_TEXT_HIGHLIGHT = new RenderPipeline("gui_text_highlight");

    private RenderPipelines() {
    }
}
