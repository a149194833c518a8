// Stand-in for the game's difficulty levels.
package net.minecraft.world;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public static final Codec<Difficulty> CODEC = StringRepresentable.fromEnum(Difficulty::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component getDisplayName() {
        return Component.translatable("options.difficulty." + getSerializedName());
    }
}
