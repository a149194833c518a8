// Stand-in for LDLib2's style value origins: where a style property's value came from.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public enum StyleOrigin {
    STYLESHEET,
    INLINE
}
