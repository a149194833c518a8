/*
 * Client-to-server locate click, identifying the locate block by the id of its owning quest or
 * chapter and the block's key. What to search for is not sent, so the server must look it up from
 * those two strings.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A locate click on a quest's or chapter's locate block, found on the server by its key. */
public record C2SLocatePayload(String questId, String key) implements CustomPacketPayload {
    public static final Type<C2SLocatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "locate"));
    /**
     * Owner id goes first, then key.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SLocatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SLocatePayload::questId,
            ByteBufCodecs.STRING_UTF8, C2SLocatePayload::key,
            C2SLocatePayload::new);

    @Override
    public Type<C2SLocatePayload> type() {
        return TYPE;
    }
}
