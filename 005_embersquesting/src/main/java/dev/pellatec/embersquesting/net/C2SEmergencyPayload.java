/*
 * Client-to-server request for a book's emergency items, naming the book by a single UTF-8 string
 * and nothing else. Who is asking and whether their cooldown allows it are left to the server.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server for a book's emergency items. */
public record C2SEmergencyPayload(String book) implements CustomPacketPayload {
    public static final Type<C2SEmergencyPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "emergency"));
    /**
     * Encodes just the book name.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SEmergencyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SEmergencyPayload::book,
            C2SEmergencyPayload::new);

    @Override
    public Type<C2SEmergencyPayload> type() {
        return TYPE;
    }
}
