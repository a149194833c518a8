/*
 * Counts matching items across every inventory slot. The codec reads an item match inline and a
 * count of at least 1, and test adds up the sizes of the matching stacks until it reaches the
 * count.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Passes while the player carries at least {@code count} matching items anywhere in the inventory. */
public record InventoryCondition(ItemMatch match, int count) implements Condition {
  public static final MapCodec<InventoryCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          ItemMatch.MAP.forGetter(InventoryCondition::match),
          Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(InventoryCondition::count))
      .apply(instance, InventoryCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.INVENTORY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Inventory inventory = player.getInventory();
    // The running sum is a long so that many full stacks cannot overflow it before the comparison.
    long found = 0;
    // Stops counting as soon as enough is found.
    for (int i = 0; i < inventory.getContainerSize() && found < this.count; i++) {
      ItemStack stack = inventory.getItem(i);
      if (this.match.matches(stack, player)) {
        // Whole stack sizes are added, so with count 10 a single matching stack of 16 ends the
        // loop after that slot.
        found += stack.getCount();
      }
    }
    // The count is at least 1 after decoding, so the check fails whenever nothing matched.
    return found >= this.count;
  }
}
