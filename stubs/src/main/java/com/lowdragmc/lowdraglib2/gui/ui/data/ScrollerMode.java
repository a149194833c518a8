// Stand-in for LDLib2's scroller direction mode.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollerMode {
    VERTICAL,
    BOTH
}
