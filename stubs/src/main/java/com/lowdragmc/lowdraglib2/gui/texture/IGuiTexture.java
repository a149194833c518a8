// Stand-in for LDLib2's GUI texture: something an element can paint; EMPTY paints nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
    };
}
