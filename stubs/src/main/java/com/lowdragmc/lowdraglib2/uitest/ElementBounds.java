// Stand-in for LDLib2's element bounds: an element's laid-out box in GUI units.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public record ElementBounds(float x, float y, float width, float height) {

    public static ElementBounds of(UIElement element) {
        return new ElementBounds(element.getPositionX(), element.getPositionY(), element.getSizeWidth(),
                element.getSizeHeight());
    }

    public float centerX() {
        return x + width / 2;
    }

    public float centerY() {
        return y + height / 2;
    }

    public float right() {
        return x + width;
    }

    public float bottom() {
        return y + height;
    }

    /** The box as {x, y, width, height}. */
    public float[] asArray() {
        return new float[]{x, y, width, height};
    }
}
