/*
 * Client-to-server request with no fields, asking the server to claim completed quests in one go.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to claim every completed quest whose rewards need no choosing. */
public record C2SClaimAllPayload() implements CustomPacketPayload {
    public static final Type<C2SClaimAllPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "claim_all"));
    /**
     * A unit codec writes no bytes and decodes to this one shared instance; encoding passes its
     * check because every instance of a record without components is equal to it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SClaimAllPayload> STREAM_CODEC =
            StreamCodec.unit(new C2SClaimAllPayload());

    @Override
    public Type<C2SClaimAllPayload> type() {
        return TYPE;
    }
}
