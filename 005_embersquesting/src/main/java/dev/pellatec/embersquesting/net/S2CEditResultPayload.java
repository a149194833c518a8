package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** How the edit batch {@code id} went: applied and reloaded (with the reload's summary when it found problems), or refused with a message. */
public record S2CEditResultPayload(int id, boolean ok, String message) implements CustomPacketPayload {
    public static final Type<S2CEditResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "edit_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CEditResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, S2CEditResultPayload::id,
            ByteBufCodecs.BOOL, S2CEditResultPayload::ok,
            ByteBufCodecs.STRING_UTF8, S2CEditResultPayload::message,
            S2CEditResultPayload::new);

    @Override
    public Type<S2CEditResultPayload> type() {
        return TYPE;
    }
}
