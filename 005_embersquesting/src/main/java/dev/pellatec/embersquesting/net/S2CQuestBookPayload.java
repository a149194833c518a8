/*
 * Server-to-client delivery of the whole quest book as the player may see it, encoded in one piece
 * by ModelCodecs.QUEST_BOOK, which carries chapters, quests, aliases, problems, book settings and
 * reward tables.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.quest.QuestBook;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The quest book as the player may see it: the whole of it, replacing the client's copy. */
public record S2CQuestBookPayload(QuestBook book) implements CustomPacketPayload {
    public static final Type<S2CQuestBookPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "quest_book"));
    /**
     * The record wraps one field, so the codec just adapts QUEST_BOOK.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CQuestBookPayload> STREAM_CODEC = StreamCodec.composite(
            ModelCodecs.QUEST_BOOK, S2CQuestBookPayload::book,
            S2CQuestBookPayload::new);

    @Override
    public Type<S2CQuestBookPayload> type() {
        return TYPE;
    }
}
