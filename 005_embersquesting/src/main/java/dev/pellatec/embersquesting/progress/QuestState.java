package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a quest stands for a player, derived from its dependencies and progress. The order is
 * used by index (style classes per state), so it must stay as it is.
 */
public enum QuestState implements StringRepresentable {
    /** Its dependencies are not met. */
    LOCKED,
    /** Open to start (or to accept, for a quest that asks for it). */
    AVAILABLE,
    /** Accepted, or some task has progress. */
    IN_PROGRESS,
    /** Failed, waiting until it may be tried again. */
    FAILED,
    /** Every task is done; rewards wait to be claimed. */
    COMPLETED,
    /** Done, with nothing left to claim. */
    CLAIMED;

    public static final Codec<QuestState> CODEC = StringRepresentable.fromEnum(QuestState::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
