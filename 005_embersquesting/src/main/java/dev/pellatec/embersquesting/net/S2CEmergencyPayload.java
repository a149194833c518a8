/*
 * Server-to-client snapshot of emergency-item cooldowns, keyed by book name, with whole seconds as
 * the values.
 */
package dev.pellatec.embersquesting.net;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Seconds left on each book's emergency-item cooldown; a book missing from the map is ready. */
public record S2CEmergencyPayload(Map<String, Integer> cooldowns) implements CustomPacketPayload {
    public static final Type<S2CEmergencyPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "emergency_state"));
    /**
     * Sent as an entry count, then each name with its seconds as a VAR_INT. Decoding into a
     * HashMap drops the sender's entry order, so the receiver cannot rely on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CEmergencyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), S2CEmergencyPayload::cooldowns,
            S2CEmergencyPayload::new);

    @Override
    public Type<S2CEmergencyPayload> type() {
        return TYPE;
    }
}
