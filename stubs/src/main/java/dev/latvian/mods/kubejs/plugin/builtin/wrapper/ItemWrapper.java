// Stand-in for KubeJS's `Item` script binding (ItemWrapper): makes item stacks from ids.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ItemWrapper {
    private ItemWrapper() {
    }

    public static ItemStack of(String id) {
        return of(id, 1);
    }

    public static ItemStack of(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
    }
}
