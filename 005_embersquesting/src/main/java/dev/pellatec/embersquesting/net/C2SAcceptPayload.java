/*
 * Client-to-server request naming one quest to accept. The record carries only the quest id, which
 * its stream codec writes and reads as a single UTF-8 string.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to accept a quest. */
public record C2SAcceptPayload(String questId) implements CustomPacketPayload {
    public static final Type<C2SAcceptPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "accept"));
    /**
     * Only the id crosses the wire, so the server has to resolve it to a quest itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SAcceptPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SAcceptPayload::questId,
            C2SAcceptPayload::new);

    @Override
    public Type<C2SAcceptPayload> type() {
        return TYPE;
    }
}
