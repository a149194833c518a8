// Stand-in for an offscreen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class TextureTarget extends RenderTarget {

    public TextureTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        super(label, width, height, color, depth);
    }
}
