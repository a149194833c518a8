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

    /** How far along the way ({@code 0..1}) the move is at {@code t} ({@code 0..1}) of its time. */
    public float apply(float t) {
        return switch (this) {
            case LINEAR -> t;
            case SMOOTH -> t * t * (3 - 2 * t);
            case EASE_IN -> t * t;
            case EASE_OUT -> 1 - (1 - t) * (1 - t);
            case STEP -> t < 1 ? 0 : 1;
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
