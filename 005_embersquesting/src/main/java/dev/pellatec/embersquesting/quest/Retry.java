package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * When a failed quest may be tried again: after a cooldown of {@code seconds}, or never.
 */
public record Retry(Mode mode, int seconds) {
    /** A failed quest may be retried at once. */
    public static final Retry NOW = new Retry(Mode.COOLDOWN, 0);

    public static final Codec<Retry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Mode.CODEC.optionalFieldOf("mode", Mode.COOLDOWN).forGetter(Retry::mode),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("seconds", 0).forGetter(Retry::seconds)
    ).apply(instance, Retry::new));

    /** Whether a retry comes after a cooldown or never. */
    public enum Mode implements StringRepresentable {
        COOLDOWN,
        NEVER;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Whether a quest that failed at game tick {@code failedAt} may be retried at {@code gameTime}. */
    public boolean ready(long failedAt, long gameTime) {
        // Seconds are counted in game ticks, 20 to the second, like the timer trigger.
        return mode == Mode.COOLDOWN && gameTime - failedAt >= seconds * 20L;
    }
}
