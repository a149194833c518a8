package com.lowdragmc.lowdraglib2.utils;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * Network data as plain bytes.
 */
public final class ByteBufUtil {
    private ByteBufUtil() {
    }

    /** The bytes {@code writer} puts into a fresh buffer that knows {@code registryAccess}. */
    public static byte[] writeCustomData(Consumer<RegistryFriendlyByteBuf> writer, RegistryAccess registryAccess) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess, ConnectionType.NEOFORGE);
        try {
            writer.accept(buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            return data;
        } finally {
            buf.release();
        }
    }
}
