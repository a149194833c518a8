// Stand-in for LDLib2's item height modes of a virtual list.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public enum VirtualItemHeightMode {
    FIXED
}
