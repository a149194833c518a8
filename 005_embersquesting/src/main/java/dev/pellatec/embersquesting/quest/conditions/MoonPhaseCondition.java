/*
 * Passes during the listed moon phases. Each phase is decoded as an integer from 0 to 7 under
 * phase, and test looks up the level's current phase in that list.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Passes during one of the moon phases, 0 (full moon) to 7. */
public record MoonPhaseCondition(List<Integer> phase) implements Condition {
  /**
   * intRange rejects any phase outside 0 to 7 during decoding, so a phase of 8 fails to load
   * instead of silently never matching.
   */
  public static final MapCodec<MoonPhaseCondition> CODEC = Condition.oneOrMore(Codec.intRange(0, 7))
      .fieldOf("phase")
      .xmap(MoonPhaseCondition::new, MoonPhaseCondition::phase);

  @Override
  public ConditionType<?> type() {
    return Conditions.MOON_PHASE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return this.phase.contains(player.level().getMoonPhase());
  }
}
