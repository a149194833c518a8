/*
 * Passes while the world's difficulty is in a listed set. The codec reads the difficulty key
 * through Condition.oneOrMore, and test looks up the current difficulty in that list.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;

/** Passes while the world is on one of the difficulties. */
public record DifficultyCondition(List<Difficulty> difficulty) implements Condition {
  /**
   * The decoded list becomes the record field and contains does the matching, so a difficulty
   * listed twice changes nothing.
   */
  public static final MapCodec<DifficultyCondition> CODEC = Condition.oneOrMore(Difficulty.CODEC)
      .fieldOf("difficulty")
      .xmap(DifficultyCondition::new, DifficultyCondition::difficulty);

  @Override
  public ConditionType<?> type() {
    return Conditions.DIFFICULTY;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return this.difficulty.contains(player.level().getDifficulty());
  }
}
