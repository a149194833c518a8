package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A quest that can be done again: {@code cooldownSeconds} after it completes (and its rewards are
 * claimed) it resets.
 */
public record Repeat(int cooldownSeconds) {
    /** The cooldown may be 0, which repeats the quest as soon as it may. */
    public static final Codec<Repeat> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("cooldown", 0).forGetter(Repeat::cooldownSeconds)
    ).apply(instance, Repeat::new));
}
