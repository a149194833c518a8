// Stand-in for LDLib2's registration of the stock element renderers.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

public final class UIElementClientRenderers {
    private UIElementClientRenderers() {
    }

    public static void init() {
    }
}
