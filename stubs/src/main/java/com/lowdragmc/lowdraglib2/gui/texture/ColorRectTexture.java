// Stand-in for LDLib2's solid color texture.
package com.lowdragmc.lowdraglib2.gui.texture;

public class ColorRectTexture implements IGuiTexture {
    public ColorRectTexture(int color) {
    }
}
