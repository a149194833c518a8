// Stand-in for LDLib2's sprite texture.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.Identifier;

public class SpriteTexture implements IGuiTexture {
    /**
     * The image is ignored; LDLib2 draws it.
     */
    protected SpriteTexture(Identifier imageLocation) {
    }

    public static SpriteTexture of(Identifier imageLocation) {
        return new SpriteTexture(imageLocation);
    }
}
