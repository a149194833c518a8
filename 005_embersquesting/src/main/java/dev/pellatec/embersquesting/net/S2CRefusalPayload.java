/*
 * Server-to-client explanation for a refused quest action, given as a translation key and string
 * arguments so the client can build the message in its own language.
 */
package dev.pellatec.embersquesting.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Why the server refused a quest action: a translation key under {@code embersquesting.refusal.} and its arguments. */
public record S2CRefusalPayload(String key, List<String> args) implements CustomPacketPayload {
    public static final Type<S2CRefusalPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "refusal"));
    /**
     * The key comes first, then the argument count and each argument. Arguments are strings, so
     * any numbers must be formatted before sending.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CRefusalPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2CRefusalPayload::key,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), S2CRefusalPayload::args,
            S2CRefusalPayload::new);

    @Override
    public Type<S2CRefusalPayload> type() {
        return TYPE;
    }
}
