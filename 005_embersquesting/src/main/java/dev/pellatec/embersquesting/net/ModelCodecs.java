/*
 * Binary stream codecs for the quest model, built on the model's own serialization codecs so that
 * packets and quest files share one format. Single objects go through those codecs with the
 * buffer's registry access. A chapter sends its id and book as plain strings beside its body. A
 * whole QuestBook is flattened to lists and maps, then rebuilt into id-keyed maps on decode. The
 * payload records shown here reuse these constants for the model values they carry.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stream codecs of the quest model, written through the model's own JSON codecs so the wire
 * carries exactly what the files do. A chapter's id and book, which its file keeps in its path,
 * travel beside it.
 */
public final class ModelCodecs {
    public static final StreamCodec<RegistryFriendlyByteBuf, Quest> QUEST = ByteBufCodecs.fromCodecWithRegistries(Quest.CODEC);
    /**
     * Id and book travel as two strings ahead of the body, which is encoded from the whole chapter
     * via Function.identity(). On decode the three parts meet in chapter.at(id, book), which puts
     * the sent id and book onto the decoded chapter.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Chapter> CHAPTER = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Chapter::id,
            ByteBufCodecs.STRING_UTF8, Chapter::book,
            ByteBufCodecs.fromCodecWithRegistries(Chapter.CODEC), Function.identity(),
            (id, book, chapter) -> chapter.at(id, book));
    public static final StreamCodec<RegistryFriendlyByteBuf, Book> BOOK = ByteBufCodecs.fromCodecWithRegistries(Book.CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, RewardTable> TABLE =
            ByteBufCodecs.fromCodecWithRegistries(RewardTable.CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestProgress> PROGRESS =
            ByteBufCodecs.fromCodecWithRegistries(QuestProgress.CODEC);
    /**
     * A problem is two strings, file then message. This codec is private because, within this
     * class, only QUEST_BOOK sends problems.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Problem> PROBLEM = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Problem::file,
            ByteBufCodecs.STRING_UTF8, Problem::message,
            Problem::new);

    /** A whole book: chapters and quests in their order, aliases, problems, book settings and reward tables. */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestBook> QUEST_BOOK = StreamCodec.composite(
            CHAPTER.apply(ByteBufCodecs.list()), book -> List.copyOf(book.chapters().values()),
            QUEST.apply(ByteBufCodecs.list()), book -> List.copyOf(book.quests().values()),
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), QuestBook::aliases,
            PROBLEM.apply(ByteBufCodecs.list()), QuestBook::problems,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, BOOK), QuestBook::books,
            TABLE.apply(ByteBufCodecs.list()), book -> List.copyOf(book.tables().values()),
            (chapters, quests, aliases, problems, books, tables) -> new QuestBook(
                    byId(chapters, Chapter::id), byId(quests, Quest::id), aliases, problems, books,
                    byId(tables, RewardTable::id)));

    private ModelCodecs() {
    }

    /**
     * Rebuilds the id-keyed maps that QUEST_BOOK flattened to lists, keeping list order through
     * LinkedHashMap. A repeated id replaces the earlier value but keeps its first position: ids a,
     * b, a give a map of a then b, holding the second a.
     */
    private static <T> Map<String, T> byId(List<T> values, Function<T, String> id) {
        Map<String, T> map = new LinkedHashMap<>();
        values.forEach(value -> map.put(id.apply(value), value));
        return map;
    }
}
