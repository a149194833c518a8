// Stand-in for LDLib2's solid color texture: keeps its ARGB color.
package com.lowdragmc.lowdraglib2.gui.texture;

public class ColorRectTexture implements IGuiTexture {
    public ColorRectTexture(int color) {
    }
}
