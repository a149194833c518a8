package dev.pellatec.embersquesting.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Where the quest tree's files lie in the config folder, and writing them. The layout is the one
 * {@link QuestLoader} reads: {@code embersquesting/<book>/book.json},
 * {@code embersquesting/<book>/<chapter>/chapter.json}, {@code embersquesting/<book>/<chapter>/<name>.json}
 * and {@code embersquesting/reward_tables/<id>.json}. Every path here starts at the config folder.
 */
public final class QuestFiles {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private QuestFiles() {
    }

    private static Path root(Path configDir) {
        return configDir.resolve(QuestLoader.FOLDER);
    }

    public static Path chapterFile(Path configDir, String book, String chapter) {
        return root(configDir).resolve(book).resolve(chapter).resolve("chapter.json");
    }

    /** Deletes the chapter's folder, with its quests, in whichever book holds it. */
    public static void deleteChapter(Path configDir, String chapter) throws IOException {
        Path root = root(configDir);
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> folders;
        try (Stream<Path> books = Files.list(root)) {
            folders = books.map(book -> book.resolve(chapter)).filter(folder -> Files.isRegularFile(folder.resolve("chapter.json")))
                    .toList();
        }
        for (Path folder : folders) {
            try (Stream<Path> walk = Files.walk(folder)) {
                // Deepest first, so each folder is empty when its turn comes.
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    /** The book a chapter's folder lies in: its own, or the main book for a chapter placed in none. */
    static String book(Chapter chapter) {
        return chapter.book().isEmpty() ? QuestBook.MAIN : chapter.book();
    }

    public static void writeChapter(Path configDir, Chapter chapter) throws IOException {
        write(chapterFile(configDir, book(chapter), chapter.id()), Chapter.CODEC, chapter);
    }

    /** Writes the quest into its chapter's folder, named by the last part of its id. */
    public static void writeQuest(Path configDir, String book, Quest quest) throws IOException {
        write(chapterFile(configDir, book, quest.chapter()).resolveSibling(Templates.name(quest) + ".json"), Quest.CODEC, quest);
    }

    public static Path tableFile(Path configDir, String id) {
        return root(configDir).resolve("reward_tables").resolve(id + ".json");
    }

    public static void writeTable(Path configDir, RewardTable table) throws IOException {
        write(tableFile(configDir, table.id()), RewardTable.CODEC, table);
    }

    /** The settings file of the main book. */
    public static Path bookFile(Path configDir) {
        return root(configDir).resolve(QuestBook.MAIN).resolve("book.json");
    }

    public static void writeBook(Path configDir, JsonObject book) throws IOException {
        write(bookFile(configDir), book);
    }

    /** Writes {@code value} as pretty JSON into {@code file}, making its folders. */
    static <T> void write(Path file, Codec<T> codec, T value) throws IOException {
        write(file, codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(IOException::new));
    }

    private static void write(Path file, JsonElement json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(json) + "\n");
    }
}
