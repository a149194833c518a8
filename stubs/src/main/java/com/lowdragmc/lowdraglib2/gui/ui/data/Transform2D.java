// Stand-in for LDLib2's 2D element transform: keeps its translation.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public class Transform2D {
    private float translateX;
    private float translateY;

    public static Transform2D identity() {
        return new Transform2D();
    }

    public Transform2D translate(float x, float y) {
        translateX += x;
        translateY += y;
        return this;
    }
}
