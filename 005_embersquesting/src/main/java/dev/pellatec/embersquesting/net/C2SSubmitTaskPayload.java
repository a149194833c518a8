/*
 * Client-to-server request to submit one task, such as handing in items or ticking a checkmark.
 * The task is addressed by the quest id and its position in that quest's task list.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to submit one task of a quest (hand in items, tick a checkmark). */
public record C2SSubmitTaskPayload(String questId, int taskIndex) implements CustomPacketPayload {
    public static final Type<C2SSubmitTaskPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "submit_task"));
    /**
     * The index goes as a VAR_INT, so positions below 128 take a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SSubmitTaskPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, C2SSubmitTaskPayload::questId,
            ByteBufCodecs.VAR_INT, C2SSubmitTaskPayload::taskIndex,
            C2SSubmitTaskPayload::new);

    @Override
    public Type<C2SSubmitTaskPayload> type() {
        return TYPE;
    }
}
