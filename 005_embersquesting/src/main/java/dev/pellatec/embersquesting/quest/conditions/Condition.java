package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/**
 * A data-defined gate, judged purely from the current state of a player — the dimension and
 * biome they stand in, the items they carry, the effects running on them, their stats and
 * needs, or the quests they have already completed.
 *
 * <p>Every condition is a registered type (see {@link Conditions}). Conditions that wrap
 * others ({@code not}, {@code all}, {@code any}) recurse back through {@link Conditions#CODEC},
 * so logic nests to any depth:
 *
 * <pre>{@code
 * { "type": "any", "conditions": [
 *     {"type": "sky", "sky": false},
 *     {"type": "not", "condition": {"type": "biome", "biome": "minecraft:plains"}}
 * ]}
 * }</pre>
 */
public interface Condition {

  /** The registered type behind this condition; drives serialization. */
  ConditionType<?> type();

  /** Evaluate the condition for a player right now. */
  boolean test(ServerPlayer player);

  /**
   * Wraps a codec to accept either a single value or a non-empty list of values, always
   * decoding to a list.
   */
  static <T> Codec<List<T>> oneOrMore(Codec<T> codec) {
    // The list form is tried first. "a" decodes to ["a"], ["a","b"] stays as it is, and [] is
    // rejected. Encoding always writes the list form, even for a single element.
    return ExtraCodecs.nonEmptyList(Codec.withAlternative(codec.listOf(), codec, List::of));
  }
}
