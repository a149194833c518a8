// Stand-in for LDLib2's item slot: keeps the stack it shows.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.world.item.ItemStack;

public class ItemSlot extends UIElement {
    private ItemStack item = ItemStack.EMPTY;

    public ItemSlot setItem(ItemStack item, boolean notify) {
        this.item = item;
        return this;
    }
}
