// Stand-in for LDLib2's clipping of an element's content: none, or cut to its box.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Clip {
    NONE,
    SCISSOR;

    public boolean isScissor() {
        return this == SCISSOR;
    }
}
