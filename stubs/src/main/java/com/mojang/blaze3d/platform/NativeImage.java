// Stand-in for the game's CPU-side image: keeps the pixels set on it (a blank one holds them in memory); a PNG read gives only its size (no pixels are decoded).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {

    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private static final int IHDR = 0x49484452;

    private final int width;
    private final int height;
    private int[] pixels;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public NativeImage(int width, int height, boolean clear) {
        this(width, height);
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

    /** The pixel at x, y as ABGR, 0 where none was set. */
    public int getPixel(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixel(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) {
            pixels = new int[width * height];
        }
        return pixels;
    }

    /** Writes the pixels as a PNG. */
    public void writeToFile(Path file) throws IOException {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = getPixel(x, y);
                image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }

    @Override
    public void close() {
    }
}
