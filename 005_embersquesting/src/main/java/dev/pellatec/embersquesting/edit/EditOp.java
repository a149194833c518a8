package dev.pellatec.embersquesting.edit;

import dev.pellatec.embersquesting.net.ModelCodecs;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Route;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One change to the quest files, as the editor sends it. */
public sealed interface EditOp {

    /** Writes a quest, new or changed; a quest moved to another chapter leaves its old file. */
    record PutQuest(Quest quest) implements EditOp {
    }

    /** Deletes a quest's file. */
    record DeleteQuest(String id) implements EditOp {
    }

    /** Writes a chapter's settings, new or changed. */
    record PutChapter(Chapter chapter) implements EditOp {
    }

    /** Deletes a chapter with its quests. */
    record DeleteChapter(String id) implements EditOp {
    }

    /** Sets or clears the drawn route of the edge from {@code dep} into a quest. */
    record SetRoute(String questId, String dep, Optional<Route> route) implements EditOp {
    }

    /** Writes a reward table, new or changed. */
    record PutTable(RewardTable table) implements EditOp {
    }

    /** Writes a book's settings. */
    record PutBook(String id, Book book) implements EditOp {
    }

    StreamCodec<RegistryFriendlyByteBuf, Optional<Route>> ROUTE =
            ByteBufCodecs.optional(ByteBufCodecs.fromCodecWithRegistries(Route.CODEC));

    /** Each op as its kind's number and then its fields. */
    StreamCodec<RegistryFriendlyByteBuf, EditOp> STREAM_CODEC = StreamCodec.of(EditOp::write, EditOp::read);

    private static void write(RegistryFriendlyByteBuf buffer, EditOp op) {
        switch (op) {
            case PutQuest put -> {
                buffer.writeVarInt(0);
                ModelCodecs.QUEST.encode(buffer, put.quest());
            }
            case DeleteQuest delete -> {
                buffer.writeVarInt(1);
                buffer.writeUtf(delete.id());
            }
            case PutChapter put -> {
                buffer.writeVarInt(2);
                ModelCodecs.CHAPTER.encode(buffer, put.chapter());
            }
            case DeleteChapter delete -> {
                buffer.writeVarInt(3);
                buffer.writeUtf(delete.id());
            }
            case SetRoute route -> {
                buffer.writeVarInt(4);
                buffer.writeUtf(route.questId());
                buffer.writeUtf(route.dep());
                ROUTE.encode(buffer, route.route());
            }
            case PutTable put -> {
                buffer.writeVarInt(5);
                ModelCodecs.TABLE.encode(buffer, put.table());
            }
            case PutBook put -> {
                buffer.writeVarInt(6);
                buffer.writeUtf(put.id());
                ModelCodecs.BOOK.encode(buffer, put.book());
            }
        }
    }

    private static EditOp read(RegistryFriendlyByteBuf buffer) {
        int kind = buffer.readVarInt();
        return switch (kind) {
            case 0 -> new PutQuest(ModelCodecs.QUEST.decode(buffer));
            case 1 -> new DeleteQuest(buffer.readUtf());
            case 2 -> new PutChapter(ModelCodecs.CHAPTER.decode(buffer));
            case 3 -> new DeleteChapter(buffer.readUtf());
            case 4 -> new SetRoute(buffer.readUtf(), buffer.readUtf(), ROUTE.decode(buffer));
            case 5 -> new PutTable(ModelCodecs.TABLE.decode(buffer));
            case 6 -> new PutBook(buffer.readUtf(), ModelCodecs.BOOK.decode(buffer));
            default -> throw new IllegalArgumentException("Unknown edit kind " + kind);
        };
    }
}
