package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How the players are told when a quest unlocks, completes or fails. */
public record Notify(Mode unlock, Mode complete, Mode fail) {
    public static final Notify DEFAULT = new Notify(Mode.TOAST, Mode.TOAST, Mode.TOAST);

    public static final Codec<Notify> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Mode.CODEC.optionalFieldOf("unlock", Mode.TOAST).forGetter(Notify::unlock),
            Mode.CODEC.optionalFieldOf("complete", Mode.TOAST).forGetter(Notify::complete),
            Mode.CODEC.optionalFieldOf("fail", Mode.TOAST).forGetter(Notify::fail)
    ).apply(instance, Notify::new));

    /** How one kind of change is told. */
    public enum Mode implements StringRepresentable {
        /** A toast in the corner of the screen. */
        TOAST,
        /** A line in the chat. */
        CHAT,
        /** Nothing at all. */
        NONE;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
