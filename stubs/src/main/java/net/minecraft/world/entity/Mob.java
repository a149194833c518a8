// Stand-in for the game's mob: a living entity that is not a player; it holds nothing in hand.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
    }

    @Override
    public ItemStack getMainHandItem() {
        return ItemStack.EMPTY;
    }
}
