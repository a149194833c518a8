// Stand-in for LDLib2's editor OS window: the modular UI, window and surface of an editor popped out of the game.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.client.window.OsWindowHost;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.mojang.blaze3d.platform.Window;

public class EditorOsWindow implements OsWindowHost {
    private final ModularUI modularUI;
    private final Window window;
    private final UISurface surface;
    private boolean open = true;

    public EditorOsWindow(ModularUI modularUI, Window window, UISurface surface) {
        this.modularUI = modularUI;
        this.window = window;
        this.surface = surface;
    }

    public ModularUI getModularUI() {
        return modularUI;
    }

    public Window window() {
        return window;
    }

    public UISurface surface() {
        return surface;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void closeHost() {
        open = false;
    }
}
