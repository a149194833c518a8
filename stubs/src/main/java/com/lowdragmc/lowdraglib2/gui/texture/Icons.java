// Stand-in for LDLib2's built-in icon textures.
package com.lowdragmc.lowdraglib2.gui.texture;

public final class Icons {
    public static final IGuiTexture FOLDER = new IGuiTexture() {
    };
    public static final IGuiTexture REPLAY = new IGuiTexture() {
    };

    private Icons() {
    }
}
