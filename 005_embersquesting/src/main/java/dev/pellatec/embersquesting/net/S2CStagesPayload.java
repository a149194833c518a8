/*
 * Server-to-client update of the player's stage set, sent whole rather than as a list of changes,
 * so the receiver can replace what it held.
 */
package dev.pellatec.embersquesting.net;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The stages the player has now, sent when they change. */
public record S2CStagesPayload(Set<String> stages) implements CustomPacketPayload {
    public static final Type<S2CStagesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "stages"));
    /**
     * Stage names go as a count followed by each string. Decoding into a HashSet keeps no order
     * and collapses any repeats.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CStagesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.collection(HashSet::new, ByteBufCodecs.STRING_UTF8), S2CStagesPayload::stages,
            S2CStagesPayload::new);

    @Override
    public Type<S2CStagesPayload> type() {
        return TYPE;
    }
}
