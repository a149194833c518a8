// Stand-in for LDLib2's item texture.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.world.item.ItemStack;

public class ItemStackTexture implements IGuiTexture {
    /**
     * Stacks are ignored; LDLib2 draws these items.
     */
    public ItemStackTexture(ItemStack... stacks) {
    }

    public ItemStackTexture setItems(ItemStack... stacks) {
        return this;
    }
}
