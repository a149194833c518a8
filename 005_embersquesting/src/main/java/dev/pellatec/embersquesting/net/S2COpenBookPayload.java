/*
 * Server-to-client command that opens the quest screen on a named book and, optionally, a chapter
 * within it, each sent as a UTF-8 string.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Opens the quest screen on a book, and on a chapter when one is named. */
public record S2COpenBookPayload(String book, String chapter) implements CustomPacketPayload {
    public static final Type<S2COpenBookPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "open_book"));
    /**
     * Both strings are always written and STRING_UTF8 cannot encode null, so the sender must pass
     * a non-null chapter value even when naming none.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2COpenBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2COpenBookPayload::book,
            ByteBufCodecs.STRING_UTF8, S2COpenBookPayload::chapter,
            S2COpenBookPayload::new);

    @Override
    public Type<S2COpenBookPayload> type() {
        return TYPE;
    }
}
