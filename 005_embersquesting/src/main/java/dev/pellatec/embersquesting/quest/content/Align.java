package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Where a content block sits across the width it is given. */
public enum Align implements StringRepresentable {
    LEFT,
    CENTER,
    RIGHT;

    public static final Codec<Align> CODEC = StringRepresentable.fromEnum(Align::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
