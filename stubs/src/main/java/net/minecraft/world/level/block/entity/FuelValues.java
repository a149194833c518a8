// Stand-in for Minecraft's fuel values: how long each fuel item burns, in ticks.
package net.minecraft.world.level.block.entity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FuelValues {
    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) {
        this.values = values;
    }

    /** The vanilla burn times of the registered fuels, with the tag-based ones read from the current item tags. */
    public static FuelValues vanillaBurnTimes() {
        Map<Item, Integer> map = new IdentityHashMap<>();
        addTag(map, "logs", 300);
        addTag(map, "planks", 300);
        addTag(map, "coals", 1600);
        map.put(Items.COAL, 1600);
        map.put(Items.CHARCOAL, 1600);
        map.put(Items.STICK, 100);
        map.put(Items.CRAFTING_TABLE, 300);
        map.put(Items.CHEST, 300);
        map.put(Items.LAVA_BUCKET, 20000);
        return new FuelValues(map);
    }

    private static void addTag(Map<Item, Integer> map, String tag, int ticks) {
        for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(tag)))) {
            map.put(h.value(), ticks);
        }
    }

    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0);
    }
}
