// Stand-in for the game's CPU-side image: reads a PNG's size from its header (no pixels are decoded), or holds the pixels set on a blank one.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {

    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private static final int IHDR = 0x49484452;

    private final int width;
    private final int height;
    private int[] pixels = new int[0];

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A blank image of the given size, its pixels held in memory. */
    public NativeImage(int width, int height, boolean clear) {
        this(width, height);
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int color) {
        pixels[y * width + x] = color;
    }

    public static NativeImage read(InputStream in) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(in.readNBytes(24));
        if (header.limit() < 24 || header.getLong(0) != PNG_SIGNATURE || header.getInt(12) != IHDR) {
            throw new IOException("Not a PNG image");
        }
        return new NativeImage(header.getInt(16), header.getInt(20));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
