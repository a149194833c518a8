/*
 * Server-to-client list of saved templates for the editor. Quest templates come as a plain list;
 * chapter templates are packed into a QuestBook, so each chapter keeps its quests and the same
 * book codec can carry them.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The saved templates, for editors: single quests, and chapters with their quests as a book of their own. */
public record S2CTemplatesPayload(List<Quest> quests, QuestBook chapters) implements CustomPacketPayload {
    public static final Type<S2CTemplatesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "templates"));
    /**
     * Quest templates are written first, then the chapter book through QUEST_BOOK, whose decode
     * rebuilds the id-keyed maps.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CTemplatesPayload> STREAM_CODEC = StreamCodec.composite(
            ModelCodecs.QUEST.apply(ByteBufCodecs.list()), S2CTemplatesPayload::quests,
            ModelCodecs.QUEST_BOOK, S2CTemplatesPayload::chapters,
            S2CTemplatesPayload::new);

    @Override
    public Type<S2CTemplatesPayload> type() {
        return TYPE;
    }
}
