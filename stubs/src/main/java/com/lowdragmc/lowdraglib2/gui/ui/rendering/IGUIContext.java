// Stand-in for LDLib2's drawing context seen by element renderers: textures, scissoring and the element tint.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

public interface IGUIContext {
    void drawTexture(IGuiTexture texture, float x, float y, float width, float height);

    void enableScissor(float x, float y, float width, float height);

    void disableScissor();

    /** The tint applied to the element being drawn, -1 for none. */
    int getElementColor();

    void setElementColor(int color);

    void resetElementColor();
}
