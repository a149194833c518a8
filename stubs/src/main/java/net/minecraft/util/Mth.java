// Stand-in for Minecraft's math helpers.
package net.minecraft.util;

import java.util.stream.IntStream;

public final class Mth {
    private Mth() {
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float abs(float value) {
        return Math.abs(value);
    }

    /**
     * The values from {@code min} (inclusive) to {@code max} (exclusive) that lie {@code step} apart from
     * {@code origin}, nearest first: the origin, then one step up and one down, and so on.
     */
    public static IntStream outFromOrigin(int origin, int min, int max, int step) {
        if (origin < min || origin >= max) {
            return IntStream.empty();
        }
        IntStream.Builder out = IntStream.builder();
        out.add(origin);
        for (int distance = step; origin + distance < max || origin - distance >= min; distance += step) {
            if (origin + distance < max) {
                out.add(origin + distance);
            }
            if (origin - distance >= min) {
                out.add(origin - distance);
            }
        }
        return out.build();
    }
}
