package com.lowdragmc.lowdraglib2.uitest.record;

import org.jetbrains.annotations.Nullable;

/**
 * The geometry of a take: the home region it records, the output size of the video, the frame a
 * zoom glides to and the unit the overlay is sized by. Rectangles are {x, y, width, height} in GUI
 * units unless said otherwise.
 */
public final class Framing {
    /** The overlay unit is this share of the base height... */
    private static final float KEY_SHARE = 1f / 20f;
    /** ...but never smaller than this, so keys and captions stay readable in a small region. */
    private static final float MIN_KEY = 8f;

    private Framing() {
    }

    /**
     * The home region: the target padded on each side and kept on the screen, or the whole screen
     * when there is no target. A fixed output size widens or heightens it about its centre to the
     * output's aspect ratio, as far as the screen allows.
     */
    public static float[] region(TakeOptions options, @Nullable float[] target, float screenWidth, float screenHeight) {
        float[] rect = target == null ? new float[]{0, 0, screenWidth, screenHeight}
                : new float[]{target[0] - options.padding, target[1] - options.padding,
                target[2] + options.padding * 2, target[3] + options.padding * 2};
        if (options.width > 0 && options.height > 0) {
            rect = toAspect(rect, (float) options.width / options.height, screenWidth, screenHeight);
        }
        return clamp(rect, screenWidth, screenHeight);
    }

    /**
     * The video's size in pixels: the fixed size when one is set, else the home region at the GUI
     * scale times the take's scale. Both sides are rounded down to even numbers, as I420 needs;
     * null when a side comes out below 2, so there is nothing to record.
     */
    @Nullable
    public static int[] outputSize(TakeOptions options, float[] home, double guiScale) {
        int width;
        int height;
        if (options.width > 0 && options.height > 0) {
            width = options.width;
            height = options.height;
        } else {
            width = (int) (home[2] * guiScale * options.scale);
            height = (int) (home[3] * guiScale * options.scale);
        }
        width &= ~1;
        height &= ~1;
        return width < 2 || height < 2 ? null : new int[]{width, height};
    }

    /**
     * The frame a zoom glides to: {@code rect} padded, with room below it for the key row and the
     * caption when {@code reserveFoot}, grown to the video's aspect ratio about its centre and kept
     * on the screen.
     */
    public static float[] zoom(float[] rect, float padding, boolean reserveFoot, float aspect,
                               float screenWidth, float screenHeight) {
        float x = rect[0] - padding;
        float y = rect[1] - padding;
        float w = rect[2] + padding * 2;
        float h = rect[3] + padding * 2;
        if (reserveFoot) {
            // The foot holds the key row and the caption banner above it, both sized by the unit
            // of the framed height: 2.5 units keeps them clear of the framed element.
            h += keyHeight(h) * 2.5f;
        }
        return clamp(toAspect(new float[]{x, y, w, h}, aspect, screenWidth, screenHeight), screenWidth, screenHeight);
    }

    /** The overlay's unit for a region {@code baseHeight} GUI units high: one key pill's height. */
    public static float keyHeight(float baseHeight) {
        return Math.max(MIN_KEY, baseHeight * KEY_SHARE);
    }

    /** Grows the shorter side about the centre until width over height is {@code aspect}, within the screen. */
    private static float[] toAspect(float[] rect, float aspect, float screenWidth, float screenHeight) {
        float w = rect[2];
        float h = rect[3];
        if (w / h < aspect) {
            w = h * aspect;
        } else {
            h = w / aspect;
        }
        // A frame larger than the screen shrinks back as a whole, so the aspect holds.
        float fit = Math.min(1f, Math.min(screenWidth / w, screenHeight / h));
        w *= fit;
        h *= fit;
        float cx = rect[0] + rect[2] / 2;
        float cy = rect[1] + rect[3] / 2;
        return new float[]{cx - w / 2, cy - h / 2, w, h};
    }

    /** Keeps the rectangle on the screen: no larger than it, and moved inside it. */
    private static float[] clamp(float[] rect, float screenWidth, float screenHeight) {
        float w = Math.min(rect[2], screenWidth);
        float h = Math.min(rect[3], screenHeight);
        float x = Math.max(0, Math.min(rect[0], screenWidth - w));
        float y = Math.max(0, Math.min(rect[1], screenHeight - h));
        return new float[]{x, y, w, h};
    }
}
