// Stand-in for Minecraft's packed colour helpers.
package net.minecraft.util;

/**
 * Gives only red, green and blue; Minecraft's ARGB has more helpers.
 */
public final class ARGB {
    private ARGB() {
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }
}
