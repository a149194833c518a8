// Stand-in for the game's CPU-side image: reads a PNG's size from its header and keeps the bytes.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class NativeImage implements AutoCloseable {

    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;

    private final int width;
    private final int height;
    private byte[] bytes;

    private NativeImage(int width, int height, byte[] bytes) {
        this.width = width;
        this.height = height;
        this.bytes = bytes;
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        ByteBuffer buf = ByteBuffer.wrap(data);
        if (data.length < 24 || buf.getLong(0) != PNG_SIGNATURE || buf.getInt(12) != 0x49484452) {
            throw new IOException("Not a PNG image");
        }
        return new NativeImage(buf.getInt(16), buf.getInt(20), data);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        bytes = null;
    }
}
