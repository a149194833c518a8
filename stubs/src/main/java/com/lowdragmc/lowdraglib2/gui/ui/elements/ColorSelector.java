// Stand-in for LDLib2's color picker: tells the listener of each change.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import it.unimi.dsi.fastutil.ints.IntConsumer;

import org.jetbrains.annotations.Nullable;

public class ColorSelector extends UIElement {
    @Nullable
    private IntConsumer onColorChangeListener;

    /** Sets the color; the listener hears it only when {@code notify} is true. */
    public ColorSelector setColor(int color, boolean notify) {
        if (notify && onColorChangeListener != null) {
            onColorChangeListener.accept(color);
        }
        return this;
    }

    public ColorSelector setOnColorChangeListener(@Nullable IntConsumer onColorChangeListener) {
        this.onColorChangeListener = onColorChangeListener;
        return this;
    }
}
