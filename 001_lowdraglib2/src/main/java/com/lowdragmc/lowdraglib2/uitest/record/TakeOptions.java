package com.lowdragmc.lowdraglib2.uitest.record;

import org.jetbrains.annotations.Nullable;

/**
 * How one take is framed and what it writes: the region it records, its padding and scale or a
 * fixed output size, its frame rate, the poster and the overlay layers. The setters chain, and
 * the runner reads the fields back when it opens the take.
 */
public final class TakeOptions {
    /** A selector for the element to frame, or null to frame the whole screen. */
    @Nullable
    public String region;
    /** GUI units added on each side of the region. */
    public float padding;
    /** Output pixels per source pixel; 0.5 records at half the screen's resolution. */
    public float scale = 1f;
    /** A fixed output size in pixels, or 0 to follow the region and the scale. */
    public int width;
    public int height;
    /** Frames per second, or 0 or less for the run's setting. */
    public int fps;
    public boolean poster = true;
    /** The poster's time into the take, in milliseconds of video. */
    public long posterAtMs;
    public boolean cursor = true;
    public boolean clicks = true;
    public boolean keys = true;
    /** The caption language painted into the frame, or null to paint none. */
    @Nullable
    public String burnCaptions;

    public TakeOptions region(String selector) {
        this.region = selector;
        return this;
    }

    public TakeOptions padding(float padding) {
        this.padding = padding;
        return this;
    }

    public TakeOptions scale(float scale) {
        this.scale = scale;
        return this;
    }

    public TakeOptions size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public TakeOptions fps(int fps) {
        this.fps = fps;
        return this;
    }

    /** Writes a poster from the frame {@code ms} milliseconds into the take. */
    public TakeOptions poster(long ms) {
        this.poster = true;
        this.posterAtMs = ms;
        return this;
    }

    public TakeOptions noPoster() {
        this.poster = false;
        return this;
    }

    public TakeOptions burnCaptions(@Nullable String language) {
        this.burnCaptions = language;
        return this;
    }
}
