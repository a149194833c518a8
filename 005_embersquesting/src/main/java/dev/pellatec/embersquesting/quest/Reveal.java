package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * How much of a quest is shown before it's solved.
 *
 * <ul>
 *   <li>{@code hide_text_until_complete} — hide the quest's text until it is complete.</li>
 *   <li>{@code invisible_until_tasks} — the quest stays invisible until at least this many tasks
 *       are done.</li>
 *   <li>{@code hide_lock_icon} — don't show the lock icon.</li>
 * </ul>
 */
public record Reveal(boolean hideText, int untilTasks, boolean hideLock) {

    /**
     * Matches the codec defaults, so a quest with none of these keys decodes to NONE.
     */
    public static final Reveal NONE = new Reveal(false, 0, false);

    /**
     * Inlined into the quest's own object, not nested. untilTasks is checked non-negative on
     * decode only; the constructor accepts any int.
     */
    public static final MapCodec<Reveal> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("hide_text_until_complete", false).forGetter(Reveal::hideText),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("invisible_until_tasks", 0).forGetter(Reveal::untilTasks),
            Codec.BOOL.optionalFieldOf("hide_lock_icon", false).forGetter(Reveal::hideLock)
    ).apply(instance, Reveal::new));
}
