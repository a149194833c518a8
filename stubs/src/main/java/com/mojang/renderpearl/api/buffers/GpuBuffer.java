// Stand-in for the renderer's GPU buffer: its bytes live in memory, so what is written or copied in reads back.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.data = ByteBuffer.allocate(Math.toIntExact(size));
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.capacity());
    }

    /** Maps the whole buffer; the view's data is the buffer's bytes. */
    public MappedView map(boolean read, boolean write) {
        if (closed) {
            throw new IllegalStateException("buffer '" + label.get() + "' is closed");
        }
        return new MappedView(data.duplicate());
    }

    @Override
    public void close() {
        closed = true;
    }

    /** A mapped range of a buffer. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
