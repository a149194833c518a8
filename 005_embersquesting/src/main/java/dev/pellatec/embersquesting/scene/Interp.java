package dev.pellatec.embersquesting.scene;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How a scene's camera or puppet moves between two keyframes. */
public enum Interp implements StringRepresentable {
    /** Even speed all the way. */
    LINEAR,
    /** Starts and ends slowly. */
    SMOOTH,
    /** Starts slowly. */
    EASE_IN,
    /** Ends slowly. */
    EASE_OUT,
    /** Jumps to the next keyframe when it is reached. */
    STEP;

    public static final Codec<Interp> CODEC = StringRepresentable.fromEnum(Interp::values);

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
