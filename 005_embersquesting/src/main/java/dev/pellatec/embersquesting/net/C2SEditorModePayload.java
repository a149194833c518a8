/*
 * Client-to-server toggle for the sending player's editor mode, carried as one boolean. No player
 * field is included, so the sender is the player whose mode changes.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Turns the sender's editor mode on or off. */
public record C2SEditorModePayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<C2SEditorModePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "editor_mode"));
    /**
     * This is one byte on the wire: the boolean, true to enable.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SEditorModePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, C2SEditorModePayload::enabled,
            C2SEditorModePayload::new);

    @Override
    public Type<C2SEditorModePayload> type() {
        return TYPE;
    }
}
