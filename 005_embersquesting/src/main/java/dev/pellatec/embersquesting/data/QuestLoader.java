package dev.pellatec.embersquesting.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the quest tree: {@code <book>/book.json}, {@code <book>/<chapter>/chapter.json}, one
 * {@code <book>/<chapter>/<name>.json} per quest and {@code reward_tables/<id>.json}, from the
 * data packs' {@code embersquesting} folders and from the config folder's {@code embersquesting}
 * folder, whose files win over the packs' at the same place. A broken file is reported and left
 * out; the rest loads.
 *
 * <p>Problems name files by key ({@code <quest id>.json}, {@code <chapter>/chapter.json},
 * {@code <book>/book.json}, {@code reward_tables/<id>.json}); the labels map each key to where the
 * file really is, for {@link #relabel}.
 */
public final class QuestLoader {
    /** The folder, in the config folder and in data packs, that holds the quest tree. */
    public static final String FOLDER = Constants.MOD_ID;
    private static final String TABLES = "reward_tables";

    private QuestLoader() {
    }

    /** The loaded book, its problems already relabelled, and the labels for problems found later. */
    public record Loaded(QuestBook book, Map<String, String> labels) {
    }

    /** One file of the tree: where it is, for messages, and how to read it. */
    private record Source(String label, Text reader) {
        /** Reads a file's text. */
        interface Text {
            String read() throws IOException;
        }
    }

    public static Loaded loadLabeled(Path configDir, ResourceManager resources) {
        // Sorted by path, so the order of chapters and quests does not depend on the file system.
        Map<String, Source> files = new TreeMap<>();
        resources.listResources(FOLDER, id -> id.getPath().endsWith(".json")).forEach((id, resource) ->
                files.put(id.getPath().substring(FOLDER.length() + 1), pack(id, resource)));
        Path root = configDir.resolve(FOLDER);
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile).filter(file -> file.toString().endsWith(".json")).forEach(file ->
                        files.put(root.relativize(file).toString().replace('\\', '/'),
                                new Source(configDir.relativize(file).toString().replace('\\', '/'),
                                        () -> Files.readString(file))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return load(files);
    }

    private static Source pack(Identifier id, Resource resource) {
        return new Source(resource.sourcePackId() + "/data/" + id.getNamespace() + "/" + id.getPath(), () -> {
            try (InputStream in = resource.open()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
    }

    /** Problems with their file keys replaced by labels; keys without a label stay as they are. */
    public static Collection<Problem> relabel(List<Problem> problems, Map<String, String> labels) {
        return problems.stream().map(problem -> new Problem(labels.getOrDefault(problem.file(), problem.file()),
                problem.message())).toList();
    }

    private static Loaded load(Map<String, Source> files) {
        List<Problem> problems = new ArrayList<>();
        Map<String, String> labels = new HashMap<>();
        Map<String, Book> books = new LinkedHashMap<>();
        Map<String, RewardTable> tables = new LinkedHashMap<>();
        List<Chapter> chapterList = new ArrayList<>();
        Set<String> chapterFolders = new HashSet<>();

        // Books, tables and chapters first: quests take their defaults from them.
        files.forEach((path, source) -> {
            String[] parts = path.split("/");
            if (parts.length == 2 && parts[0].equals(TABLES)) {
                String id = stem(parts[1]);
                String key = TABLES + "/" + id + ".json";
                labels.put(key, source.label);
                JsonObject json = object(source, key, problems);
                if (json == null) {
                    return;
                }
                if (!json.has("id")) {
                    json.addProperty("id", id);
                }
                Fields.table(json, key, problems);
                decode(RewardTable.CODEC, json, key, "reward table", problems, table -> tables.put(table.id(), table));
            } else if (parts.length == 2 && parts[1].equals("book.json")) {
                String key = path;
                labels.put(key, source.label);
                JsonObject json = object(source, key, problems);
                if (json != null) {
                    Fields.book(json, key, problems);
                    decode(Book.CODEC, json, key, "book", problems, book -> books.put(parts[0], book));
                }
            } else if (parts.length == 3 && parts[2].equals("chapter.json")) {
                String key = parts[1] + "/chapter.json";
                if (!chapterFolders.add(parts[1])) {
                    problems.add(new Problem(source.label, "Chapter id " + parts[1] + " is already used by "
                            + labels.get(key) + ", this chapter is left out"));
                    return;
                }
                labels.put(key, source.label);
                JsonObject json = object(source, key, problems);
                if (json != null) {
                    Fields.chapter(json, key, problems);
                    decode(Chapter.CODEC, json, key, "chapter", problems,
                            chapter -> chapterList.add(chapter.at(parts[1], parts[0])));
                }
            }
        });
        Map<String, Chapter> chapters = new LinkedHashMap<>();
        chapterList.stream().sorted(Comparator.comparingInt(Chapter::order).thenComparing(Chapter::id))
                .forEach(chapter -> chapters.put(chapter.id(), chapter));
        // A folder with chapters is a book, with the default settings when it has no book.json.
        chapterList.forEach(chapter -> books.putIfAbsent(chapter.book(), Book.DEFAULT));

        Map<String, Quest> quests = new LinkedHashMap<>();
        Set<String> failed = new HashSet<>();
        files.forEach((path, source) -> {
            String[] parts = path.split("/");
            // Quest files sit beside a chapter.json; anything else in the folder is not ours.
            if (parts.length != 3 || parts[2].equals("chapter.json") || !files.containsKey(
                    parts[0] + "/" + parts[1] + "/chapter.json")) {
                return;
            }
            String chapter = parts[1];
            String fallback = chapter + "/" + stem(parts[2]);
            JsonObject json = object(source, fallback + ".json", problems);
            if (json == null) {
                labels.putIfAbsent(fallback + ".json", source.label);
                failed.add(fallback);
                return;
            }
            if (!json.has("chapter")) {
                json.addProperty("chapter", chapter);
            }
            String id = questId(json, fallback);
            json.addProperty("id", id);
            String key = id + ".json";
            if (quests.containsKey(id)) {
                problems.add(new Problem(source.label, "Quest id " + id + " is already used by " + labels.get(key)
                        + ", this quest is left out"));
                return;
            }
            labels.put(key, source.label);
            Fields.quest(json, key, problems);
            Chapter owner = chapters.get(json.get("chapter").getAsString());
            // The chapter's defaults go first, so they win over the book's.
            if (owner != null) {
                defaults(json, owner.defaults());
            }
            defaults(json, books.getOrDefault(parts[0], Book.DEFAULT).defaults());
            String quest = id;
            DataResult<Quest> result = Quest.CODEC.parse(JsonOps.INSTANCE, json);
            result.error().ifPresent(error -> {
                problems.add(new Problem(key, "Invalid quest: " + error.message()));
                failed.add(quest);
            });
            // Bare dependency refs name quests of the quest's own chapter.
            result.result().ifPresent(loaded -> quests.put(loaded.id(), loaded.withDeps(loaded.deps().map(ref ->
                    ref.contains("/") ? ref : loaded.chapter() + "/" + ref))));
        });

        Map<String, String> aliases = new LinkedHashMap<>();
        for (Quest quest : quests.values()) {
            for (String alias : quest.aliases()) {
                String key = QuestValidator.aliasKey(quest, alias);
                // The validator reports aliases that clash; the first quest keeps the alias.
                if (!quests.containsKey(key)) {
                    aliases.putIfAbsent(key, quest.id());
                }
            }
        }
        QuestBook book = new QuestBook(chapters, quests, aliases, List.of(), books, tables);
        problems.addAll(QuestValidator.validate(book, failed));
        List<Problem> labelled = List.copyOf(relabel(problems, labels));
        return new Loaded(new QuestBook(chapters, quests, aliases, labelled, books, tables), Map.copyOf(labels));
    }

    /**
     * The id a quest file gives its quest: its own {@code id}, else {@code fallback}; a bare name is
     * taken to be in the file's {@code chapter}.
     */
    public static String questId(JsonObject json, String fallback) {
        String id = json.get("id") instanceof JsonPrimitive given ? given.getAsString() : fallback;
        return !id.contains("/") && json.get("chapter") instanceof JsonPrimitive owner ? owner.getAsString() + "/" + id : id;
    }

    /** The file's JSON object, or null with a problem when it is broken or no object. */
    private static @Nullable JsonObject object(Source source, String key, List<Problem> problems) {
        try {
            JsonElement json = JsonParser.parseString(source.reader.read());
            if (json instanceof JsonObject object) {
                return object;
            }
            problems.add(new Problem(key, "Not a JSON object, the file is left out"));
        } catch (JsonParseException e) {
            problems.add(new Problem(key, "Broken JSON, the file is left out: " + message(e)));
        } catch (IOException e) {
            problems.add(new Problem(key, "Unreadable, the file is left out: " + e.getMessage()));
        }
        return null;
    }

    private static String message(JsonParseException e) {
        return e.getCause() != null && e.getCause().getMessage() != null ? e.getCause().getMessage() : e.getMessage();
    }

    private static <T> void decode(Codec<T> codec, JsonObject json, String key, String what, List<Problem> problems,
                                   Consumer<T> accept) {
        DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
        result.error().ifPresent(error -> problems.add(new Problem(key, "Invalid " + what + ": " + error.message())));
        result.result().ifPresent(accept);
    }

    /** Fills quest keys the quest leaves out from the defaults; keys it sets stay its own. */
    private static void defaults(JsonObject quest, Defaults defaults) {
        BiConsumer<String, JsonElement> fill = (key, value) -> {
            if (!quest.has(key)) {
                quest.add(key, value);
            }
        };
        defaults.sequential().ifPresent(value -> fill.accept("sequential", new JsonPrimitive(value)));
        defaults.visibility().ifPresent(value -> fill.accept("visibility", new JsonPrimitive(value.getSerializedName())));
        defaults.hideText().ifPresent(value -> fill.accept("hide_text_until_complete", new JsonPrimitive(value)));
        defaults.untilTasks().ifPresent(value -> fill.accept("invisible_until_tasks", new JsonPrimitive(value)));
        defaults.hideLock().ifPresent(value -> fill.accept("hide_lock_icon", new JsonPrimitive(value)));
        defaults.auto().ifPresent(auto -> {
            if (quest.get("rewards") instanceof JsonArray rewards) {
                rewards.forEach(reward -> {
                    if (reward instanceof JsonObject object && !object.has("auto")) {
                        object.addProperty("auto", auto.getSerializedName());
                    }
                });
            }
        });
    }

    private static String stem(String file) {
        return file.endsWith(".json") ? file.substring(0, file.length() - ".json".length()) : file;
    }
}
