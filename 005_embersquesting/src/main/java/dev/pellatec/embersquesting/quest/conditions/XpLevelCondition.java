/*
 * Tests the player's whole experience level, not their experience points, against Bounds limited
 * to zero up to Integer.MAX_VALUE.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player's experience level lies in the bounds. */
public record XpLevelCondition(Bounds level) implements Condition {
  /**
   * The bounds codec is the condition's whole codec, so its fields sit directly in the condition
   * object.
   */
  public static final MapCodec<XpLevelCondition> CODEC = Bounds.codec(0, Integer.MAX_VALUE, true)
      .xmap(XpLevelCondition::new, XpLevelCondition::level);

  @Override
  public ConditionType<?> type() {
    return Conditions.XP_LEVEL;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return this.level.test(player.experienceLevel);
  }
}
