/*
 * Finds the named objective on the level's scoreboard, reads the player's score entry on it, and
 * tests the value against Bounds. A missing objective or a missing score entry fails.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;

/** Passes while the player's score on a scoreboard objective lies in the bounds; no score fails. */
public record ScoreCondition(String objective, Bounds score) implements Condition {
  /**
   * The bounds codec spans the whole int range, so negative scores can be required.
   */
  public static final MapCodec<ScoreCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Codec.STRING.fieldOf("objective").forGetter(ScoreCondition::objective),
          Bounds.codec(Integer.MIN_VALUE, Integer.MAX_VALUE, true).forGetter(ScoreCondition::score))
      .apply(instance, ScoreCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.SCORE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Scoreboard scoreboard = player.level().getScoreboard();
    // The objective is looked up by name on each test. An objective that was never created or has
    // been removed gives null.
    Objective objective = scoreboard.getObjective(this.objective);
    if (objective == null) {
      return false;
    }
    // A null entry means the player has no score on this objective, which is not the same as a
    // score of 0. Such a player fails even when the bounds include 0.
    ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, objective);
    return info != null && this.score.test(info.value());
  }
}
