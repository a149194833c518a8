package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while the player is inside the box described by a {@link CoordinatesTask}, reusing
 * its definition of "inside".
 */
public record AreaCondition(CoordinatesTask area) implements Condition {
  /**
   * The fields of CoordinatesTask sit directly in the condition object, next to "type", rather
   * than under a nested key.
   */
  public static final MapCodec<AreaCondition> CODEC = CoordinatesTask.CODEC
      .xmap(AreaCondition::new, AreaCondition::area);

  @Override
  public ConditionType<?> type() {
    return Conditions.AREA;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // Uses the player's dimension and block position, not the exact coordinates.
    return this.area.inside(player.level().dimension(), player.blockPosition());
  }
}
