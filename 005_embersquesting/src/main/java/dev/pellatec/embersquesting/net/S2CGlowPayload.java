/*
 * Server-to-client request to outline a set of entities, named by their int entity ids, for a
 * given number of ticks.
 */
package dev.pellatec.embersquesting.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Makes these entities glow on the client for a number of ticks. */
public record S2CGlowPayload(List<Integer> entityIds, int ticks) implements CustomPacketPayload {
    public static final Type<S2CGlowPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "glow"));
    /**
     * The ids go as a count followed by each id as a VAR_INT, then the duration as one VAR_INT; an
     * empty list encodes as a lone zero count.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CGlowPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), S2CGlowPayload::entityIds,
            ByteBufCodecs.VAR_INT, S2CGlowPayload::ticks,
            S2CGlowPayload::new);

    @Override
    public Type<S2CGlowPayload> type() {
        return TYPE;
    }
}
