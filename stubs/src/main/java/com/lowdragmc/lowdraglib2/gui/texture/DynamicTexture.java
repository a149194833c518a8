// Stand-in for LDLib2's dynamic texture.
package com.lowdragmc.lowdraglib2.gui.texture;

import java.util.function.Supplier;

public class DynamicTexture implements IGuiTexture {
    /**
     * The supplier is ignored here; LDLib2 draws its texture.
     */
    public DynamicTexture(Supplier<IGuiTexture> supplier) {
    }

    public static DynamicTexture of(Supplier<IGuiTexture> supplier) {
        return new DynamicTexture(supplier);
    }
}
