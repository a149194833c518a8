/*
 * Client-to-server report of a run_command click. It carries the id of the quest or chapter that
 * owns the text and the action's key; no command text travels, so the server looks the action up
 * by those two strings.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A run_command click on a quest's or chapter's text, found on the server by its key. */
public record C2SClickActionPayload(String questId, String key) implements CustomPacketPayload {
    public static final Type<C2SClickActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "click_action"));
    /**
     * Two UTF-8 strings go on the wire, owner id first and then key, and decoding reads them back
     * in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SClickActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SClickActionPayload::questId,
            ByteBufCodecs.STRING_UTF8, C2SClickActionPayload::key,
            C2SClickActionPayload::new);

    @Override
    public Type<C2SClickActionPayload> type() {
        return TYPE;
    }
}
