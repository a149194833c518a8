// Stand-in for LDLib2's scroll bar: keeps its normalized value and whether it shows.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class Scroller extends UIElement {
    public final Button headButton = new Button().noText();
    public final Button tailButton = new Button().noText();
    private float value;

    public Scroller() {
        addChildren(headButton, tailButton);
    }

    /** Sets the position, clamped to 0..1. */
    public Scroller setValue(float value) {
        this.value = Math.max(0f, Math.min(1f, value));
        return this;
    }

    public Scroller setNormalizedValue(float value) {
        return setValue(value);
    }

    public float getNormalizedValue() {
        return value;
    }

    /** Sets the bar length as a percentage of the track. */
    public Scroller setScrollBarSize(float scrollBarSize) {
        return this;
    }
}
