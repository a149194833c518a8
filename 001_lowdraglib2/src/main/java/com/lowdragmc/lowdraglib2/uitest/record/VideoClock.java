package com.lowdragmc.lowdraglib2.uitest.record;

import net.minecraft.util.Util;

/**
 * The recording run's simulated game clock.
 *
 * Once installed it is {@link Util}'s time source. While a take is stepping, the time it returns
 * advances only by one frame per recorded frame; otherwise it runs in real time, continuous from
 * the last stepped time.
 */
public final class VideoClock {
    /**
     * Installed once per run. The time source stays in place after stepping ends and runs in real
     * time from then on.
     */
    private static boolean installed;
    /**
     * These fields are read by now(), which serves every thread asking Util for the time.
     */
    private static volatile boolean stepping;
    private static volatile long offsetNanos;
    private static volatile long frameNanos;
    private static long baseNanos;
    private static long frames;
    private static int fps;

    private VideoClock() {
    }

    private static long now() {
        return stepping ? frameNanos : System.nanoTime() + offsetNanos;
    }

    /** True while a take has seized the simulated clock. */
    public static boolean isStepping() {
        return stepping;
    }

    /** Video frames recorded in the current stepped interval, 0 while not stepping. */
    public static long frames() {
        return stepping ? frames : 0L;
    }

    /** Seizes the game's clock; from here until {@link #endStepping()} time advances only per frame. */
    static void beginStepping(int framesPerSecond) {
        // Only one take may step the clock at a time.
        if (stepping) {
            throw new IllegalStateException("a take is already stepping the clock");
        }
        if (!installed) {
            // The offset makes the new source continue from Util's current time without a jump.
            offsetNanos = Util.getNanos() - System.nanoTime();
            Util.setTimeSource(VideoClock::now);
            installed = true;
        }
        fps = framesPerSecond;
        frames = 0;
        // The base is read before stepping is set, so it is the continuous real-time value.
        baseNanos = now();
        frameNanos = baseNanos;
        stepping = true;
    }

    /** Advances the simulated clock by one frame; called when a frame has been captured. */
    static void advanceFrame() {
        if (!stepping) {
            return;
        }
        frames++;
        // Computing from the base avoids accumulated rounding. At 30 fps, frame 3 is exactly base
        // + 100,000,000 ns.
        frameNanos = baseNanos + frames * 1_000_000_000L / fps;
    }

    /** Hands the game back its own clock, continuous from the simulated one. */
    static void endStepping() {
        if (!stepping) {
            return;
        }
        // Real time resumes from the last stepped time, so game time never jumps back or ahead.
        offsetNanos = frameNanos - System.nanoTime();
        stepping = false;
    }
}
