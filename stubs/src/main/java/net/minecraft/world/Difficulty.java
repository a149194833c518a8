// Stand-in for Minecraft's difficulties.
package net.minecraft.world;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum Difficulty implements StringRepresentable {
    PEACEFUL("peaceful"),
    EASY("easy"),
    NORMAL("normal"),
    HARD("hard");

    public static final Codec<Difficulty> CODEC = StringRepresentable.fromEnum(Difficulty::values);

    private final String name;

    Difficulty(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
