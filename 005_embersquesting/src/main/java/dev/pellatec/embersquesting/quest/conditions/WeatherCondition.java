package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Passes during the named weather: {@code clear} (no precipitation falls on the player),
 * {@code rain}, {@code snow}, or {@code thunder} — a thunderstorm also counts as rain or
 * snow, matching what falls at the player's position.
 */
public record WeatherCondition(Weather weather) implements Condition {
  public static final MapCodec<WeatherCondition> CODEC = Weather.CODEC.fieldOf("weather")
      .xmap(WeatherCondition::new, WeatherCondition::weather);

  public enum Weather implements StringRepresentable {
    CLEAR,
    RAIN,
    SNOW,
    THUNDER;

    public static final Codec<Weather> CODEC = StringRepresentable.fromEnum(Weather::values);

    @Override
    public String getSerializedName() {
      // The lower-case constant name is the data value: "clear", "rain", "snow" or "thunder".
      return this.name().toLowerCase();
    }
  }

  @Override
  public ConditionType<?> type() {
    return Conditions.WEATHER;
  }

  @Override
  public boolean test(ServerPlayer player) {
    Level level = player.level();
    BlockPos pos = player.blockPosition();
    // What falls depends on this biome and height. During rain a dry biome yields NONE, so "clear"
    // passes there, and a cold spot yields SNOW instead of RAIN. When it is not raining, the
    // result is always NONE.
    Biome.Precipitation falling = level.isRaining()
        ? level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel())
        : Biome.Precipitation.NONE;
    return matches(falling, level.isThundering());
  }

  /**
   * Takes the precipitation and thunder state as arguments, so it works without a level.
   */
  public boolean matches(Biome.Precipitation falling, boolean thundering) {
    return switch (this.weather) {
      case CLEAR -> falling == Biome.Precipitation.NONE;
      case RAIN -> falling == Biome.Precipitation.RAIN;
      case SNOW -> falling == Biome.Precipitation.SNOW;
      // A storm only counts where something falls, so thunder over a dry biome fails. During a
      // storm, "rain" or "snow" also passes alongside "thunder".
      case THUNDER -> thundering && falling != Biome.Precipitation.NONE;
    };
  }
}
