/*
 * A record of optional quest-field defaults with a codec; each component stays empty unless its
 * key appears in the data.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.Reward;

import java.util.Optional;

/**
 * Defaults for quest fields; every field is optional and empty means no default.
 */
public record Defaults(Optional<Reward.Auto> auto, Optional<Boolean> sequential, Optional<Visibility> visibility,
                       Optional<Boolean> hideText, Optional<Integer> untilTasks, Optional<Boolean> hideLock) {
    /**
     * Every component is empty here, the same value the codec produces when decoding an object
     * with none of its keys.
     */
    public static final Defaults NONE = new Defaults(Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty());

    /**
     * Keys do not match component names: hide_text_until_complete fills hideText,
     * invisible_until_tasks fills untilTasks and must be at least 0, and hide_lock_icon fills
     * hideLock. An absent key decodes to Optional.empty, and an empty component is left out when
     * encoding.
     */
    public static final Codec<Defaults> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Reward.Auto.CODEC.optionalFieldOf("auto").forGetter(Defaults::auto),
            Codec.BOOL.optionalFieldOf("sequential").forGetter(Defaults::sequential),
            Visibility.CODEC.optionalFieldOf("visibility").forGetter(Defaults::visibility),
            Codec.BOOL.optionalFieldOf("hide_text_until_complete").forGetter(Defaults::hideText),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("invisible_until_tasks")
                    .forGetter(Defaults::untilTasks),
            Codec.BOOL.optionalFieldOf("hide_lock_icon").forGetter(Defaults::hideLock)
    ).apply(instance, Defaults::new));
}
