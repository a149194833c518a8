package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/** Passes while one of the player's custom stats is at least {@code min}. */
public record StatCondition(Identifier stat, int min) implements Condition {
  /**
   * A negative "min" is rejected. A min of 0 passes even for an unregistered stat, because that
   * stat reads as 0.
   */
  public static final MapCodec<StatCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Identifier.CODEC.fieldOf("stat").forGetter(StatCondition::stat),
          Codec.intRange(0, Integer.MAX_VALUE).fieldOf("min").forGetter(StatCondition::min))
      .apply(instance, StatCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.STAT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return value(player, this.stat) >= this.min;
  }

  /** Reads a custom stat by its id; 0 when no such stat is registered. */
  public static int value(ServerPlayer player, Identifier stat) {
    // An unknown id reads as 0 rather than failing. When the id is registered, Stats.CUSTOM is
    // queried with the registry's own entry.
    Identifier registered = BuiltInRegistries.CUSTOM_STAT.getValue(stat);
    return registered == null ? 0 : player.getStats().getValue(Stats.CUSTOM, registered);
  }
}
