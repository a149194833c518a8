// Stand-in for LDLib2's style engine of a modular UI: applies the stylesheets; nothing is styled here.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public class StyleEngine {
    /** Restyles the whole tree on the next frame. */
    public void scheduleFullReload() {
    }
}
