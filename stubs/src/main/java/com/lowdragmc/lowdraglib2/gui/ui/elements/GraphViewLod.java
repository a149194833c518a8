// Stand-in for LDLib2's graph view level of detail: how much of the content is drawn at the view's scale.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public enum GraphViewLod {
    FULL,
    BLOCK
}
