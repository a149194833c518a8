// Stand-in for LDLib2's text wrapping mode.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum TextWrap {
    WRAP,
    HIDE
}
