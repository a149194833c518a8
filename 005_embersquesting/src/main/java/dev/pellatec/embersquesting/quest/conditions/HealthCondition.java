/*
 * Tests current health. The codec needs a min or a max between 0 and 1024, and test compares the
 * player's health against them.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player's health (2 per heart) lies in the bounds. */
public record HealthCondition(Bounds health) implements Condition {
  public static final MapCodec<HealthCondition> CODEC = Bounds.codec(0, 1024, true)
      .xmap(HealthCondition::new, HealthCondition::health);

  @Override
  public ConditionType<?> type() {
    return Conditions.HEALTH;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Health is a float, so half hearts count: health 7.5 passes min 7 but fails max 7.
    return this.health.test(player.getHealth());
  }
}
