package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** An inclusive range written as {@code "min"} and {@code "max"}; an absent end is open. */
public record Bounds(Optional<Integer> min, Optional<Integer> max) {

  /**
   * The two keys inline in the condition's object, each limited to {@code lo..hi}. With
   * {@code required}, at least one of them must be given.
   */
  public static MapCodec<Bounds> codec(int lo, int hi, boolean required) {
    Codec<Integer> value = Codec.intRange(lo, hi);
    return RecordCodecBuilder.<Bounds>mapCodec(instance -> instance.group(
            value.optionalFieldOf("min").forGetter(Bounds::min),
            value.optionalFieldOf("max").forGetter(Bounds::max))
        .apply(instance, Bounds::new))
        .validate(bounds -> required && bounds.min.isEmpty() && bounds.max.isEmpty()
            ? DataResult.error(() -> "Needs a min or a max")
            : DataResult.success(bounds));
  }

  public boolean test(double value) {
    return this.min.map(low -> value >= low).orElse(true)
        && this.max.map(high -> value <= high).orElse(true);
  }
}
