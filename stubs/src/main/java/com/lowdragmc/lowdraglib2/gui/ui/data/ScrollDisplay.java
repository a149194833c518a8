// Stand-in for LDLib2's scroll bar display mode.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum ScrollDisplay {
    AUTO,
    ALWAYS
}
