/*
 * Tests the food level. The codec needs a min or a max between 0 and 20, and test compares the
 * player's current food level against them.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player's food level (0 to 20) lies in the bounds. */
public record HungerCondition(Bounds hunger) implements Condition {
  public static final MapCodec<HungerCondition> CODEC = Bounds.codec(0, 20, true)
      .xmap(HungerCondition::new, HungerCondition::hunger);

  @Override
  public ConditionType<?> type() {
    return Conditions.HUNGER;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Only the food level is read and saturation plays no part, so a player at 20 food with no
    // saturation still passes min 20.
    return this.hunger.test(player.getFoodData().getFoodLevel());
  }
}
