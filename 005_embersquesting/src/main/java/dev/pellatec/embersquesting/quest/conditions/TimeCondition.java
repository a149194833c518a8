package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while the time of day, in ticks from 0 (sunrise) to 23999, lies from {@code min} to
 * {@code max}. A {@code min} above {@code max} wraps past midnight: 13000 to 1000 is the night.
 */
public record TimeCondition(int min, int max) implements Condition {
  private static final Codec<Integer> TIME = Codec.intRange(0, 23999);

  public static final MapCodec<TimeCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          TIME.optionalFieldOf("min", 0).forGetter(TimeCondition::min),
          TIME.optionalFieldOf("max", 23999).forGetter(TimeCondition::max))
      .apply(instance, TimeCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.TIME;
  }

  @Override
  public boolean test(ServerPlayer player) {
    long time = Math.floorMod(player.level().getDayTime(), 24000L);
    return this.min <= this.max ? time >= this.min && time <= this.max : time >= this.min || time <= this.max;
  }
}
