package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.progress.QuestState;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Which of a quest's per-state icons to show: one per quest state, plus {@code unknown} for a
 * quest shown as "?" and {@code completed} for one done but not yet claimed.
 */
public enum IconState implements StringRepresentable {
    LOCKED,
    AVAILABLE,
    IN_PROGRESS,
    FAILED,
    COMPLETED,
    CLAIMED,
    UNKNOWN;

    /** Written by name, so it also serves as a JSON map key. */
    public static final Codec<IconState> CODEC = StringRepresentable.fromEnum(IconState::values);

    /**
     * The icon state for a quest state. An unknown quest is {@code unknown} whatever its state;
     * a finished quest whose rewards wait to be claimed is {@code completed}.
     */
    public static IconState of(QuestState state, boolean unknown, boolean completedNotFinished) {
        if (unknown) {
            return UNKNOWN;
        }
        return switch (state) {
            case LOCKED -> LOCKED;
            case AVAILABLE -> AVAILABLE;
            case IN_PROGRESS -> IN_PROGRESS;
            case FAILED -> FAILED;
            case COMPLETED -> COMPLETED;
            // A claimed quest whose rewards are still open reads as completed.
            case CLAIMED -> completedNotFinished ? COMPLETED : CLAIMED;
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
