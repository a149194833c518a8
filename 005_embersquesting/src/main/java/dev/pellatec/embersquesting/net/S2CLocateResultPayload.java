package dev.pellatec.embersquesting.net;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The answer to a locate click: its status, the seconds left on the slot's cooldown, and on a
 * hit where it is and what it is called.
 */
public record S2CLocateResultPayload(String questId, String key, Status status, int seconds, Optional<GlobalPos> pos,
                                     String name) implements CustomPacketPayload {
    public static final Type<S2CLocateResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "locate_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CLocateResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::questId,
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::key,
            ByteBufCodecs.idMapper(index -> Status.values()[index], Status::ordinal), S2CLocateResultPayload::status,
            ByteBufCodecs.VAR_INT, S2CLocateResultPayload::seconds,
            ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), S2CLocateResultPayload::pos,
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::name,
            S2CLocateResultPayload::new);

    /** Where a locate stands: a search under way, refused for now or for good, or done with or without a hit. */
    public enum Status {
        SEARCHING,
        COOLDOWN,
        REJECTED,
        FOUND,
        NOTHING
    }

    @Override
    public Type<S2CLocateResultPayload> type() {
        return TYPE;
    }
}
