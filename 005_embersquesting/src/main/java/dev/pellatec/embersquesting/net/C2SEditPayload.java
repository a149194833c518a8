/*
 * Client-to-server batch of quest-file edits: an int id chosen by the sender and an ordered list
 * of edit operations. The id is echoed in the server's result, so the client can match each reply
 * to its batch.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.edit.EditOp;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A batch of edits to the quest files, applied together; {@code id} comes back in the result. */
public record C2SEditPayload(int id, List<EditOp> ops) implements CustomPacketPayload {
    public static final Type<C2SEditPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "edit"));
    /**
     * The id goes as a VAR_INT, then the list goes as a count followed by each op in order through
     * EditOp's own codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SEditPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, C2SEditPayload::id,
            EditOp.STREAM_CODEC.apply(ByteBufCodecs.list()), C2SEditPayload::ops,
            C2SEditPayload::new);

    @Override
    public Type<C2SEditPayload> type() {
        return TYPE;
    }
}
