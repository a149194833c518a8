// Stand-in for LDLib2's modular UI in an OS window of its own; it opens only where native windows can.
package com.lowdragmc.lowdraglib2.gui.ui.window;

import com.lowdragmc.lowdraglib2.client.window.OsWindowHost;
import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.OffscreenSurface;

import org.jetbrains.annotations.Nullable;

public class ModularUIWindow implements OsWindowHost {
    @Nullable
    private OffscreenSurface surface;

    public ModularUIWindow(ModularUI modularUI, String title) {
    }

    public void setGuiScale(int guiScale) {
    }

    /** Opens the window at x, y (MIN_VALUE centres it) with the given size; false when it cannot open. */
    public boolean open(int x, int y, int width, int height, boolean decorated) {
        return OsWindowManager.open(this);
    }

    @Nullable
    public OffscreenSurface surface() {
        return surface;
    }

    @Override
    public void closeHost() {
        surface = null;
    }
}
