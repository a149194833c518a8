/*
 * Passes while the player is in one dimension, given under the dimension field as a dimension key
 * and compared with the player's current level.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Passes while the player is in the named dimension. */
public record DimensionCondition(ResourceKey<Level> dimension) implements Condition {
  /**
   * The codec only wraps the id in a key of the dimension registry and does not check that the
   * dimension exists, so an unknown id never matches.
   */
  public static final MapCodec<DimensionCondition> CODEC = ResourceKey.codec(Registries.DIMENSION)
      .fieldOf("dimension")
      .xmap(DimensionCondition::new, DimensionCondition::dimension);

  @Override
  public ConditionType<?> type() {
    return Conditions.DIMENSION;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return player.level().dimension().equals(this.dimension);
  }
}
