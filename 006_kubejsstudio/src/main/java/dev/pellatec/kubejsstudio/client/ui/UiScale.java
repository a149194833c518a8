/*
 * Pure sizing math for the editor's UI scale option. It normalizes a mode string to sync, fixed or
 * custom, clamps the fixed integer and the snapped custom multiplier into their ranges, and turns
 * the chosen setting into a factor relative to the game's GUI scale. maxFixed limits the fixed
 * scale by how many minimum-sized views fit on screen, and maxCustom turns that limit into a cap
 * on the custom multiplier. restore and store convert saved physical pixel sizes to logical sizes
 * and back.
 */
package dev.pellatec.kubejsstudio.client.ui;

import java.util.Locale;

/** Pure, Minecraft-free sizing math for the editor's "UI Scale" option. */
public final class UiScale {

    public static final String SYNC = "sync";
    public static final String FIXED = "fixed";
    public static final String CUSTOM = "custom";

    public static final int MIN_FIXED = 1;
    public static final int MAX_FIXED = 5;

    public static final float MIN_CUSTOM = 0.5f;
    public static final float MAX_CUSTOM = 3.0f;
    public static final float CUSTOM_STEP = 0.25f;

    /* Smallest logical view size; the fixed scale is capped so the screen still fits it. */
    public static final int MIN_VIEW_WIDTH = 640;
    public static final int MIN_VIEW_HEIGHT = 360;

    private UiScale() {}

    public static String clampMode(String mode) {
        return FIXED.equals(mode) || CUSTOM.equals(mode) ? mode : SYNC;
    }

    public static int maxFixed(int screenWidth, int screenHeight) {
        // For example, 1920x1080 gives min(3, 3) = 3, while a screen narrower than 640 gives 0,
        // which is raised to MIN_FIXED.
        int fits = Math.min(screenWidth / MIN_VIEW_WIDTH, screenHeight / MIN_VIEW_HEIGHT);
        return Math.max(MIN_FIXED, Math.min(MAX_FIXED, fits));
    }

    public static int clampFixed(int value) {
        return clampFixed(value, MAX_FIXED);
    }

    public static int clampFixed(int value, int maxFixed) {
        return Math.max(MIN_FIXED, Math.min(maxFixed, value));
    }

    public static float clampCustom(float value) {
        // Snaps to the nearest 0.25 before clamping, so 1.1 becomes round(4.4) * 0.25 = 1.0.
        float snapped = Math.round(value / CUSTOM_STEP) * CUSTOM_STEP;
        return Math.max(MIN_CUSTOM, Math.min(MAX_CUSTOM, snapped));
    }

    public static float maxCustom(double guiScale, int maxFixed) {
        float fits = (float) (maxFixed / guiScale);
        return Math.max(MIN_CUSTOM, Math.min(MAX_CUSTOM, fits));
    }

    public static float factor(String mode, int fixed, float custom, double guiScale, int maxFixed) {
        return switch (clampMode(mode)) {
            // Dividing by guiScale makes the fixed value absolute, so fixed 3 at guiScale 2 gives
            // a factor of 1.5.
            case FIXED -> (float) (clampFixed(fixed, maxFixed) / guiScale);
            // Custom 3.0 at guiScale 2 with maxFixed 3 gives min(3.0, 1.5) = 1.5.
            case CUSTOM -> Math.min(clampCustom(custom), maxCustom(guiScale, maxFixed));
            default -> 1f;
        };
    }

    public static String label(String mode, int fixed, float custom) {
        return switch (clampMode(mode)) {
            case FIXED -> String.valueOf(clampFixed(fixed));
            case CUSTOM -> format(clampCustom(custom));
            default -> "Auto";
        };
    }

    public static String format(float multiplier) {
        // Whole multipliers print as "2x" and others as "1.25x", and Locale.ROOT keeps the decimal
        // point a dot.
        return multiplier == Math.round(multiplier)
                ? Math.round(multiplier) + "x"
                : String.format(Locale.ROOT, "%.2fx", multiplier);
    }

    /* Logical-pixel dim from the stored physical value; <=0 is unset, hydrate default. Clamps to
     * [min, max]. */
    public static float restore(int savedPixels, float def, float min, float max, float scale) {
        float value = savedPixels > 0 ? savedPixels / scale : def;
        return value < min ? min : Math.min(value, max);
    }

    public static int store(float logical, float scale) {
        return Math.round(logical * scale);
    }
}
