// Stand-in for LDLib2's window drag helper: border resize setup (no layout here) and the edge or corner under the mouse.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public final class WindowDragHelper {
    private WindowDragHelper() {
    }

    /** Edges and corners a window is resized by. */
    public enum ResizeHandle {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /** Makes {@code target} resizable by the border of {@code handleHost}; nothing is laid out here. */
    public static void setBorderResize(UIElement target, UIElement handleHost, float border, Vector2f minSize,
                                       Vector2f maxSize, @Nullable Runnable onStart, @Nullable Runnable onResize,
                                       @Nullable Runnable onEnd) {
    }

    /** The edge or corner of {@code element} within {@code border} of the mouse, or null. */
    @Nullable
    public static ResizeHandle detectResizeHandle(UIElement element, float mouseX, float mouseY, float border) {
        float x = element.getPositionX();
        float y = element.getPositionY();
        float w = element.getSizeWidth();
        float h = element.getSizeHeight();
        if (mouseX < x - border || mouseX > x + w + border || mouseY < y - border || mouseY > y + h + border) {
            return null;
        }
        boolean left = Math.abs(mouseX - x) <= border;
        boolean right = Math.abs(mouseX - (x + w)) <= border;
        boolean top = Math.abs(mouseY - y) <= border;
        boolean bottom = Math.abs(mouseY - (y + h)) <= border;
        if (top && left) {
            return ResizeHandle.TOP_LEFT;
        }
        if (top && right) {
            return ResizeHandle.TOP_RIGHT;
        }
        if (bottom && left) {
            return ResizeHandle.BOTTOM_LEFT;
        }
        if (bottom && right) {
            return ResizeHandle.BOTTOM_RIGHT;
        }
        if (left) {
            return ResizeHandle.LEFT;
        }
        if (right) {
            return ResizeHandle.RIGHT;
        }
        if (top) {
            return ResizeHandle.TOP;
        }
        return bottom ? ResizeHandle.BOTTOM : null;
    }
}
