/*
 * Passes the stage name to Stages.has along with a fixed false third argument. The codec reads a
 * single "stage" string and does not check it against any list of known stages.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.server.level.ServerPlayer;

/** Passes while the player has the game stage. */
public record StageCondition(String stage) implements Condition {
  public static final MapCodec<StageCondition> CODEC = Codec.STRING.fieldOf("stage")
      .xmap(StageCondition::new, StageCondition::stage);

  @Override
  public ConditionType<?> type() {
    return Conditions.STAGE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return Stages.has(player, this.stage, false);
  }
}
