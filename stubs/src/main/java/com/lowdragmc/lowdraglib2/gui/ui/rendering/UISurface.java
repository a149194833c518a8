// Stand-in for LDLib2's drawing surface: the GUI scale of the window being drawn to.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import net.minecraft.client.Minecraft;

public final class UISurface {
    private final double guiScale;

    private UISurface(double guiScale) {
        this.guiScale = guiScale;
    }

    public static UISurface current() {
        return new UISurface(Minecraft.getInstance().getWindow().getGuiScale());
    }

    public double guiScale() {
        return guiScale;
    }
}
