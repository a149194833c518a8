// Stand-in for LDLib2's element reference: a matched element, its bounds and a typed view of it.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public record ElementRef(UIElement element) {

    public ElementBounds bounds() {
        return ElementBounds.of(element);
    }

    @SuppressWarnings("unchecked")
    public <T> T as(Class<?> type) {
        return (T) type.cast(element);
    }
}
