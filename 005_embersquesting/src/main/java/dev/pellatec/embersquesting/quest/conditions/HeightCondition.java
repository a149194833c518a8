/*
 * Gates on the player's integer block Y against a Bounds range.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player's current block Y lies in {@link Bounds}. */
public record HeightCondition(Bounds y) implements Condition {
  /**
   * The Bounds keys sit inline in the condition object, and the full int limits leave no height
   * outside the codec's range.
   */
  public static final MapCodec<HeightCondition> CODEC = Bounds.codec(Integer.MIN_VALUE, Integer.MAX_VALUE, true)
      .xmap(HeightCondition::new, HeightCondition::y);

  @Override
  public ConditionType<?> type() {
    return Conditions.HEIGHT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return this.y.test(player.getBlockY());
  }
}
