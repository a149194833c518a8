/*
 * Tests the world's day count. The codec requires a min or a max of 0 or more, and test turns day
 * time into whole days.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the world's day count, from 0, lies in the bounds. */
public record DayCondition(Bounds day) implements Condition {
  public static final MapCodec<DayCondition> CODEC = Bounds.codec(0, Integer.MAX_VALUE, true)
      .xmap(DayCondition::new, DayCondition::day);

  @Override
  public ConditionType<?> type() {
    return Conditions.DAY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // A day is 24000 ticks, so day time 50000 gives day 2 by integer division before the bounds
    // check.
    return this.day.test(player.level().getDayTime() / 24000L);
  }
}
