// Stand-in for NeoForge's item resource: an item with its component changes, without a count.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.transfer.resource.Resource;

/**
 * Offers no getter for its item here, whereas NeoForge's ItemResource has getItem.
 */
public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(Items.AIR, DataComponentPatch.EMPTY);

    private final Item item;
    private final DataComponentPatch components;

    private ItemResource(Item item, DataComponentPatch components) {
        this.item = item;
        this.components = components;
    }

    /** The stack's item and a copy of its component changes. */
    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.getItem(), stack.getComponentsPatch());
    }

    public static ItemResource of(ItemLike item) {
        Item it = item.asItem();
        return it == Items.AIR ? EMPTY : new ItemResource(it, DataComponentPatch.EMPTY);
    }

    @Override
    public boolean isEmpty() {
        return item == Items.AIR;
    }

    public boolean isComponentsPatchEmpty() {
        return components.entries().isEmpty();
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : new ItemStack(item.builtInRegistryHolder(), count, components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemResource other && item == other.item && components.equals(other.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, components);
    }

    @Override
    public String toString() {
        return item + (isComponentsPatchEmpty() ? "" : String.valueOf(components));
    }
}
