package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.uitest.capture.FrameCapture;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ARGB;

/**
 * Reading scene renders back off a captured frame of the window.
 */
final class ScenePixels {

    /**
     * HALF = 15 gives a 31 x 31 square, which is 961 pixels per sample.
     */
    private static final int HALF = 15;
    /** Summed RGB difference above which two pixels count as different. */
    private static final int TOLERANCE = 12;

    private ScenePixels() {}

    /** A (2 * HALF + 1) square of pixels around the scene's centre, in window pixels. */
    static int[] centre(Scene scene) {
        var mc = Minecraft.getInstance();
        var scale = mc.getWindow().getGuiScale();
        // GUI units are scaled to window pixels. At scale 2, a scene at x 10 with width 160 has
        // its centre at (10 + 80) * 2 = 180.
        var cx = (int) ((scene.getPositionX() + scene.getSizeWidth() / 2f) * scale);
        var cy = (int) ((scene.getPositionY() + scene.getSizeHeight() / 2f) * scale);

        // The capture is closed in finally, even if a read throws.
        NativeImage capture = FrameCapture.grab();
        try {
            var side = 2 * HALF + 1;
            var pixels = new int[side * side];
            for (int dy = -HALF; dy <= HALF; dy++) {
                for (int dx = -HALF; dx <= HALF; dx++) {
                    // The index is row-major from the top-left corner. dy = dx = -15 maps to 0,
                    // and dy = dx = 15 maps to 960.
                    pixels[(dy + HALF) * side + dx + HALF] = capture.getPixel(cx + dx, cy + dy);
                }
            }
            return pixels;
        } finally {
            FrameCapture.closeQuietly(capture);
        }
    }

    /** The fraction of pixels that differ between two samples. */
    static float changed(int[] a, int[] b) {
        int changed = 0;
        // b must be at least as long as a. Samples from centre always have 961 entries.
        for (int i = 0; i < a.length; i++) {
            if (difference(a[i], b[i]) > TOLERANCE) changed++;
        }
        return (float) changed / a.length;
    }

    /** The fraction of pixels of {@code pixels} that are not {@code colour}. */
    static float notColour(int[] pixels, int colour) {
        int changed = 0;
        for (var pixel : pixels) {
            if (difference(pixel, colour) > TOLERANCE) changed++;
        }
        return (float) changed / pixels.length;
    }

    /**
     * Alpha is ignored. The sum runs from 0 to 765, and TOLERANCE 12 is compared against it.
     */
    private static int difference(int a, int b) {
        return Math.abs(ARGB.red(a) - ARGB.red(b))
                + Math.abs(ARGB.green(a) - ARGB.green(b))
                + Math.abs(ARGB.blue(a) - ARGB.blue(b));
    }
}
