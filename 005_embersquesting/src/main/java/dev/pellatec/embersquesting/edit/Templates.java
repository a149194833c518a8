package dev.pellatec.embersquesting.edit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The saved quest and chapter templates, read from {@code embersquesting/templates} in the config
 * folder: {@code quests/<name>.json} holds one quest, {@code chapters/<name>/} a chapter.json with
 * its quests beside it. The folder lies too deep for the quest tree's reader to take it for a book.
 */
public final class Templates {
    private static List<Quest> quests = List.of();
    private static QuestBook chapters = QuestBook.EMPTY;

    private Templates() {
    }

    static Path root(Path configDir) {
        return configDir.resolve(QuestLoader.FOLDER).resolve("templates");
    }

    /** Reads the templates; a file that does not read is left out and logged. */
    public static void load(Path configDir) {
        Path root = root(configDir);
        List<Quest> loadedQuests = new ArrayList<>();
        for (Path file : list(root.resolve("quests"), false)) {
            read(file, Quest.CODEC).ifPresent(loadedQuests::add);
        }
        Map<String, Chapter> loadedChapters = new LinkedHashMap<>();
        Map<String, Quest> chapterQuests = new LinkedHashMap<>();
        for (Path folder : list(root.resolve("chapters"), true)) {
            String name = folder.getFileName().toString();
            Optional<Chapter> chapter = read(folder.resolve("chapter.json"), Chapter.CODEC);
            if (chapter.isEmpty()) {
                continue;
            }
            loadedChapters.put(name, chapter.get().at(name, ""));
            for (Path file : list(folder, false)) {
                if (!file.getFileName().toString().equals("chapter.json")) {
                    read(file, Quest.CODEC).ifPresent(quest -> chapterQuests.put(quest.id(), quest));
                }
            }
        }
        quests = List.copyOf(loadedQuests);
        chapters = new QuestBook(loadedChapters, chapterQuests, Map.of(), List.of(), Map.of(), Map.of());
    }

    public static S2CTemplatesPayload payload() {
        return new S2CTemplatesPayload(quests, chapters);
    }

    /** A quest template's name, also the name of a quest's file: the last part of its id. */
    public static String name(Quest quest) {
        return quest.id().substring(quest.id().lastIndexOf('/') + 1);
    }

    public static String name(Chapter chapter) {
        return chapter.id();
    }

    /** The JSON files (or the folders) right inside a folder, by name. */
    private static List<Path> list(Path folder, boolean folders) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(path -> folders ? Files.isDirectory(path)
                    : Files.isRegularFile(path) && path.toString().endsWith(".json")).sorted().toList();
        } catch (IOException e) {
            Constants.LOGGER.warn("Couldn't list templates in {}: {}", folder, e.toString());
            return List.of();
        }
    }

    private static <T> Optional<T> read(Path file, Codec<T> codec) {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
            result.error().ifPresent(error -> Constants.LOGGER.warn("Template {} doesn't read: {}", file, error.message()));
            return result.result();
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Template {} doesn't read: {}", file, e.toString());
            return Optional.empty();
        }
    }
}
