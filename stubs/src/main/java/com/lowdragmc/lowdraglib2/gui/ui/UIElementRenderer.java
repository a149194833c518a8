// Stand-in for LDLib2's per-class element renderer: background hooks that do nothing unless overridden.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

public interface UIElementRenderer<T extends UIElement> {
    default void drawBackgroundAdditional(T element, IGUIContext context) {
    }

    default void drawBackgroundOverlay(T element, IGUIContext context) {
    }

    /** Draws the element's background and its children. */
    default void drawContents(T element, IGUIContext context) {
    }
}
