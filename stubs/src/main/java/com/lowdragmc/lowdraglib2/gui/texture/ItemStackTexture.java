// Stand-in for LDLib2's item texture: keeps the stacks it shows in turn.
package com.lowdragmc.lowdraglib2.gui.texture;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public class ItemStackTexture implements IGuiTexture {
    private List<ItemStack> stacks;

    public ItemStackTexture(ItemStack... stacks) {
        this.stacks = List.of(stacks);
    }

    public ItemStackTexture setItems(ItemStack... stacks) {
        this.stacks = List.of(stacks);
        return this;
    }
}
