/*
 * Tests the player's persistent NBT. The codec reads a dotted path and an optional expected value,
 * and test passes the player's persistent data to a static helper. The helper walks the path one
 * compound at a time, then compares the tag it reaches according to its kind: strings exactly,
 * numbers by parsed value, and anything else by its text form.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Passes while the player's persistent data has an entry at the dotted {@code path}, equal to
 * {@code value} when one is given (numbers compare by value, so "3" equals 3b).
 */
public record PlayerDataCondition(String path, Optional<String> value) implements Condition {
  public static final MapCodec<PlayerDataCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
          Codec.STRING.fieldOf("path").forGetter(PlayerDataCondition::path),
          Codec.STRING.optionalFieldOf("value").forGetter(PlayerDataCondition::value))
      .apply(instance, PlayerDataCondition::new));

  @Override
  public ConditionType<?> type() {
    return Conditions.PLAYER_DATA;
  }

  @Override
  public boolean test(ServerPlayer player) {
    return test(player.getPersistentData(), this.path, this.value);
  }

  /** The check itself, against any compound. */
  public static boolean test(CompoundTag data, String path, Optional<String> value) {
    // The walk starts at the root, and each key must name a child of a compound, so for the path
    // a.b the tag at a has to be a compound that holds b.
    Tag at = data;
    for (String key : path.split("\\.")) {
      // A missing key, or a non-compound partway along the path, ends the walk with false.
      if (!(at instanceof CompoundTag compound) || compound.get(key) == null) {
        return false;
      }
      at = compound.get(key);
    }
    if (value.isEmpty()) {
      return true;
    }
    if (at instanceof StringTag string) {
      return string.value().equals(value.get());
    }
    if (at instanceof NumericTag number) {
      try {
        // Float tags compare as floats, so a text value of 0.1 parsed with parseFloat equals the
        // stored float; other numbers widen to double, so "3" equals a byte 3.
        return number instanceof FloatTag
            ? number.floatValue() == Float.parseFloat(value.get())
            : number.doubleValue() == Double.parseDouble(value.get());
      } catch (NumberFormatException e) {
        // A value that is not a number never equals a numeric tag.
        return false;
      }
    }
    // Other tags, such as lists or compounds, are compared by their string form against the value
    // text.
    return at.toString().equals(value.get());
  }
}
