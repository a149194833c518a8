// Stand-in for LDLib2's offscreen UI surface.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class OffscreenSurface extends UISurface {

    public OffscreenSurface(RenderTarget target, double guiScale) {
        super(target, guiScale);
    }
}
