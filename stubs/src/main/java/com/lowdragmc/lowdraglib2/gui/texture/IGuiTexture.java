// Stand-in for LDLib2's GUI texture: something an element can paint; EMPTY paints nothing.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
    };

    /** Paints the texture into the box; nothing is drawn here. */
    default void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float x, float y, float width, float height,
            float partialTicks) {
    }
}
