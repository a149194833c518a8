package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * How a quest shows while it is locked: in full, left out until it unlocks, or as an unknown
 * "?" node that keeps its place but not its text.
 */
public enum Visibility implements StringRepresentable {
    FULL,
    HIDDEN,
    UNKNOWN;

    public static final Codec<Visibility> CODEC = StringRepresentable.fromEnum(Visibility::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
