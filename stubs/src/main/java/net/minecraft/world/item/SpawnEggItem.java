// Stand-in for Minecraft's spawn egg: the item that stands for an entity type.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    public SpawnEggItem(EntityType<?> type, Properties properties) {
        super(properties);
        BY_ID.put(type, this);
    }

    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        Items.bootstrap();
        return Optional.ofNullable(BY_ID.get(type)).flatMap(item -> BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(item)));
    }
}
