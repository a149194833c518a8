// Stand-in for LDLib2's item slot.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import net.minecraft.world.item.ItemStack;

public class ItemSlot extends UIElement {
    /**
     * Ignores the item, unlike LDLib2's slot.
     */
    public ItemSlot setItem(ItemStack item, boolean notify) {
        return this;
    }
}
