/*
 * Client-to-server request carrying one quest id, encoded as a UTF-8 string.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to abandon a quest in progress. */
public record C2SAbandonPayload(String questId) implements CustomPacketPayload {
    /**
     * Channel id embersquesting:abandon, shared by sender and receiver.
     */
    public static final Type<C2SAbandonPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "abandon"));
    /**
     * The codec writes and reads only questId.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SAbandonPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SAbandonPayload::questId,
            C2SAbandonPayload::new);

    /**
     * Returns the shared TYPE so the network layer can route the payload.
     */
    @Override
    public Type<C2SAbandonPayload> type() {
        return TYPE;
    }
}
