/*
 * Reads one light value at the player's block position and checks it against a Bounds range built
 * with limits 0 and 15, the span of light levels. The Source enum chooses which reading is taken.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * Passes while the light level at the player's block lies in {@link Bounds}. {@code source}
 * picks which channel is read; {@code combined} (the default) takes skylight and block
 * light together.
 */
public record LightCondition(Bounds light, Source source) implements Condition {
  public static final MapCodec<LightCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Bounds.codec(0, 15, true).forGetter(LightCondition::light),
          Source.CODEC.optionalFieldOf("source", Source.COMBINED).forGetter(LightCondition::source))
      .apply(instance, LightCondition::new));

  public enum Source implements StringRepresentable {
    COMBINED,
    BLOCK,
    SKY;

    public static final Codec<Source> CODEC = StringRepresentable.fromEnum(Source::values);

    @Override
    public String getSerializedName() {
      // The lower-cased constant name is the JSON spelling, so COMBINED reads and writes as
      // "combined"; renaming a constant changes the accepted value.
      return this.name().toLowerCase();
    }
  }

  @Override
  public ConditionType<?> type() {
    return Conditions.LIGHT;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Level level = player.level();
    BlockPos pos = player.blockPosition();
    // The switch covers every Source constant with no default, so adding a constant without a case
    // stops compilation. Each branch yields an int, widened to double for Bounds.test.
    double value = switch (this.source) {
      case COMBINED -> level.getMaxLocalRawBrightness(pos);
      case BLOCK -> level.getBrightness(LightLayer.BLOCK, pos);
      case SKY -> level.getBrightness(LightLayer.SKY, pos);
    };
    return this.light.test(value);
  }
}
