package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to pay a completed quest's rewards; {@code choice} is the picked option of a choice reward, below 0 for none. */
public record C2SClaimPayload(String questId, int choice) implements CustomPacketPayload {
    public static final Type<C2SClaimPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "claim"));
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SClaimPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SClaimPayload::questId,
            ByteBufCodecs.INT, C2SClaimPayload::choice,
            C2SClaimPayload::new);

    @Override
    public Type<C2SClaimPayload> type() {
        return TYPE;
    }
}
