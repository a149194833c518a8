package dev.pellatec.embersquesting.quest;

import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Everything loaded: chapters, quests by full id ({@code chapter/name}), aliases (full
 * {@code chapter/alias} to quest id), the problems found, book settings and reward tables.
 * Never changed in place; a reload or an edit makes a new one.
 */
public record QuestBook(Map<String, Chapter> chapters, Map<String, Quest> quests, Map<String, String> aliases,
                        List<Problem> problems, Map<String, Book> books, Map<String, RewardTable> tables) {

    public static final QuestBook EMPTY = new QuestBook(Map.of(), Map.of(), Map.of(), List.of(), Map.of(), Map.of());

    /** The book that chapters placed in no book belong to, and that a quest book names when it names none. */
    public static final String MAIN = "main";

    /** The quest a ref names, by id or by alias; null when none. */
    public @Nullable Quest quest(String ref) {
        String id = canonical(ref);
        return id == null ? null : quests.get(id);
    }

    /** The quest id a ref names, by id or by alias; null when none. */
    public @Nullable String canonical(String ref) {
        if (quests.containsKey(ref)) {
            return ref;
        }
        String target = aliases.get(ref);
        return target != null && quests.containsKey(target) ? target : null;
    }

    /** The chapter's quests, in book order. */
    public List<Quest> chapterQuests(String chapter) {
        return quests.values().stream().filter(quest -> quest.chapter().equals(chapter)).toList();
    }

    /** The quests of every chapter in the book, in book order. */
    public List<Quest> bookQuests(String book) {
        return quests.values().stream().filter(quest -> {
            Chapter chapter = chapters.get(quest.chapter());
            return chapter != null && chapter.book().equals(book);
        }).toList();
    }

    /** The book's settings; defaults for a book without a book.json. */
    public Book book(String id) {
        return books.getOrDefault(id, Book.DEFAULT);
    }
}
