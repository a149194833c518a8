package dev.pellatec.embersquesting.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.edit.QuestFiles;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.CheckmarkTask;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.NodeLayout;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Reveal;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.ImageContent;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.StageTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.XpTask;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.CommandReward;
import dev.pellatec.embersquesting.reward.FlaggedReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.LootTableReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.StageReward;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.pellatec.embersquesting.reward.XpReward;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.advancements.criterion.NbtPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Converts an FTB Quests SNBT tree into EmbersQuesting quests. Pure: it reads a quest folder and returns
 * {@link Result}; writing to the config format is {@link #write}, a separate step.
 */
public final class FtbqImport {
    /**
     * Used with matches(), so it recognises only a whole string like "{a.b}".
     */
    private static final Pattern LANG_REF = Pattern.compile("\\{[A-Za-z0-9_.:/-]+}");
    /**
     * Characters allowed after & as a formatting code, compared in lower case.
     */
    private static final String CODES = "0123456789abcdefklmnor";
    /** Formatting keeps its &amp;; anything in braces is markup we have no equivalent for. */
    private static final Pattern MARKUP = Pattern.compile("\\{[^{}]*}");
    /**
     * Captures everything after "image:" up to the closing brace; nested braces are not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("\\{image:([^{}]*)}");

    /** A smart_filter item_tag predicate in any accepted form, capturing the tag id. */
    private static final String FS = "(?:ftbfiltersystem:)?";
    private static final Pattern TAG_FILTER = Pattern.compile(FS
            + "item_tag\\(([^()]+)\\)" + "|" + FS + "(?:and|or)\\(" + FS + "item_tag\\(([^()]+)\\)\\)");

    /**
     * Command placeholders expected to work; any other {...} in a command is reported and kept.
     */
    private static final Set<String> PLACEHOLDERS = Set.of("{p}", "{team}", "{x}", "{y}", "{z}");
    /** FTB Quests reward types that are reward tables. The rest are plain rewards. */
    private static final Set<String> TABLE_REWARDS = Set.of("choice", "all_table", "random", "loot");
    /** Key under which a converted reward table's shared id is stored on its tag. */
    private static final String SHARED = "embersquesting_table";
    /**
     * Node-position scales tried, smallest first; the first with no overlapping nodes is used.
     */
    private static final int[] SCALES = { 1, 2, 4 };
    /** Where an item node's middle sits, as a fraction of one layout step. */
    private static final float NODE_CENTER = 0.40625F;
    /** Windows reserves the DOS device names at any extension or case, so writing one fails. */
    private static final Set<String> RESERVED = Set.of("con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * @param report one line per note about what was dropped or changed
     * @param tables shared reward tables that imported quests refer to
     * @param groups chapter groups to merge into book.json, keyed by their id
     * @param emergency emergency items to merge into book.json
     */
    public record Result(List<Chapter> chapters, List<Quest> quests, List<String> report,
                         List<RewardTable> tables, Map<String, Book.Group> groups, Book.Emergency emergency) {
        /** An import that added no shared tables, chapter groups or emergency items. */
        public Result(List<Chapter> chapters, List<Quest> quests, List<String> report) {
            // Only chapters, quests and the report are filled; the rest stay empty and emergency
            // is NONE.
            this(chapters, quests, report, List.of(), Map.of(), Book.Emergency.NONE);
        }
    }

    /**
     * What {@link #write} did. {@code chapters + skipped + failed} is the number of chapters read;
     * quest counts are totals, not per chapter.
     */
    public record Written(int chapters, int quests, int skipped, int failed, List<String> lines) {}

    /** One FTB Quests chapter source, with the position keys we order by. */
    private record Source(String hex, String file, CompoundTag tag, int group, int index) {}

    /** The chosen snap scale and its offset in scaled cells. */
    private record Grid(int scale, int minX, int minY) {}

    /** One image, waiting for its chapter's grid. */
    private record Picture(String chapter, CompoundTag tag, Grid grid) {}

    /** A quest's identity and the FTB Quests tag it came from, before dependencies and fields are resolved. */
    private record Draft(String id, String hex, String chapter, CompoundTag tag, CompoundTag chapterTag,
                         List<String> deps) {}

    /**
     * Static helpers only; never instantiated.
     */
    private FtbqImport() {}

    /**
     * Reads an FTB Quests quest folder. A broken chapter or reward table file is skipped and reported
     * rather than failing the whole import.
     */
    public static Result read(Path quests) throws IOException {
        // A missing file reads as an empty tag, so every lookup falls back to its default. A
        // data.snbt or lang file that exists but cannot be parsed aborts with an IOException,
        // unlike chapter and table files.
        CompoundTag data = optional(quests.resolve("data.snbt"));
        CompoundTag lang = optional(quests.resolve("lang/en_us.snbt"));
        List<String> report = new ArrayList<>();

        // Chapter groups become the book's groups, in file order.
        List<String> groups = new ArrayList<>();
        // Maps a group hex to its book id, including ids reserved for groups only chapters
        // mention.
        Map<String, String> groupIds = new HashMap<>();
        Map<String, Book.Group> bookGroups = new LinkedHashMap<>();
        Set<String> groupTaken = new HashSet<>();
        for (CompoundTag group : optional(quests.resolve("chapter_groups.snbt"))
                .getListOrEmpty("chapter_groups").compoundStream().toList()) {
            // A group without a readable id is still added as null, so indexOf for later groups
            // matches file order.
            String hex = hex(group.get("id"));
            groups.add(hex);
            if (hex == null) continue;
            String title = text(lang.getString("chapter_group." + hex + ".title")
                    .orElse(group.getStringOr("title", "")));
            // An empty title slug falls back to "g" plus the lowercased hex.
            String id = unique(groupTaken, slug(title), "g" + hex.toLowerCase(Locale.ROOT));
            groupIds.put(hex, id);
            bookGroups.put(id, new Book.Group(title, icon(group, message ->
                    report.add("chapter group " + id + " (" + hex + "): " + message)), Optional.empty()));
        }

        // Reward tables are converted to shared tables; only the ones an imported quest uses are kept.
        Map<String, CompoundTag> tables = new HashMap<>();
        // Insertion order keeps the written tables in file order.
        Map<String, RewardTable> converted = new LinkedHashMap<>();
        Set<String> tableTaken = new HashSet<>();
        for (Path file : snbtFiles(quests.resolve("reward_tables"))) {
            CompoundTag table = loadOrSkip(file, report);
            if (table == null) continue;
            String hex = hex(table.get("id"));
            if (hex == null) continue;
            // Stored before the null check so a reward can still inline a table that could not be
            // shared.
            tables.put(hex, table);
            String title = text(lang.getString("reward_table." + hex + ".title")
                    .orElse(table.getStringOr("title", "")));
            String id = unique(tableTaken, slug(title), "t" + hex.toLowerCase(Locale.ROOT));
            RewardTable shared = convert(id, title, table, message ->
                    report.add("reward table " + id + " (" + hex + "): " + message));
            // hide_tooltip has no equivalent anywhere in config, so let it say why rather than vanish.
            if (table.getBooleanOr("hide_tooltip", false)) {
                report.add("reward table " + id + " (" + hex + "): dropped fields: hide_tooltip");
            }
            if (shared == null) continue;
            // Marks the tag in place; table() reads this key to reference the shared table instead
            // of inlining it.
            table.putString(SHARED, id);
            converted.put(id, shared);
        }

        // Load every file once, order it by chapter, and resolve quest identity before anything refers to it.
        List<Source> sources = new ArrayList<>();
        for (Path file : snbtFiles(quests.resolve("chapters"))) {
            CompoundTag tag = loadOrSkip(file, report);
            if (tag == null) continue;
            String group = hex(tag.get("group"));
            // Sort key: 0 when ungrouped, position + 1 for a group in chapter_groups.snbt, and one
            // past the last group otherwise. With groups A and B, a chapter in B gets 2 and one in
            // an unknown group gets 3.
            int at = group == null ? 0
                    : groups.contains(group) ? groups.indexOf(group) + 1 : groups.size() + 1;
            // sources.size() gives each id-less chapter file its own synthetic hex.
            sources.add(new Source(orSynthetic(hex(tag.get("id")), sources.size()),
                    "chapters/" + file.getFileName(), tag, at, tag.getIntOr("order_index", 0)));
        }
        // Ungrouped chapters come first, then by group order, chapters of unknown groups last.
        sources.sort(Comparator.comparingInt(Source::group)
                .thenComparingInt(Source::index).thenComparing(Source::file));

        List<Chapter> chapters = new ArrayList<>();
        List<Draft> drafts = new ArrayList<>();
        Map<String, String> ids = new HashMap<>();
        Map<String, int[]> positions = new HashMap<>();
        Map<String, List<String>> chapterQuests = new HashMap<>();
        /** FTB Quests tasks have ids too, and dependencies may name them instead of quests. */
        Map<String, String> taskOwners = new HashMap<>();
        Set<String> chapterIds = new HashSet<>();
        Map<String, String> chapterHexes = new HashMap<>();
        List<Picture> pictures = new ArrayList<>();
        for (Source source : sources) {
            CompoundTag tag = source.tag;
            // snbtFiles only returns names ending in ".snbt", so cutting that suffix is always in
            // range.
            String stem = source.file.substring("chapters/".length(), source.file.length() - ".snbt".length());
            String chapterId = unique(chapterIds, slug(stem), "c" + source.hex.toLowerCase(Locale.ROOT));
            Consumer<String> note = message -> report.add(chapterId + " (" + source.hex + "): " + message);
            chapterHexes.put(source.hex, chapterId);
            note.accept("imported from " + source.file);

            // A JSON component in a title is flattened, not dropped; the quest merely loses its styling.
            String rawTitle = lang.getString("chapter." + source.hex + ".title")
                    .orElse(tag.getStringOr("title", ""));
            String json = json(rawTitle);
            if (json != null) {
                note.accept("JSON text flattened");
            }
            String title = json != null ? json : text(rawTitle);
            String groupHex = hex(tag.get("group"));
            // A group hex missing from chapter_groups.snbt gets an id reserved under "g" plus its
            // hex, but no Book.Group entry.
            String group = groupHex == null ? "" : groupIds.computeIfAbsent(groupHex, missing ->
                    unique(groupTaken, "", "g" + missing.toLowerCase(Locale.ROOT)));
            // chapters.size() makes order follow the sorted source order. An empty title falls
            // back to the file stem.
            chapters.add(new Chapter(chapterId, title.isBlank() ? stem : title, icon(tag, note),
                    chapters.size(), Scope.TEAM, List.of(), "", "main", group));

            int links = (int) tag.getListOrEmpty("quest_links").compoundStream().count();
            if (links > 0) {
                note.accept(links + " quest links dropped");
            }
            if (tag.getBooleanOr("always_invisible", false)) {
                note.accept("always_invisible dropped, the chapter is visible");
            }
            // These are real FTB Quests settings that EmbersQuesting has no equivalent for.
            List<String> dropped = new ArrayList<>();
            String progression = tag.getStringOr("progression_mode", "");
            if (!progression.isEmpty() && !progression.equals("default")) {
                dropped.add("progression_mode " + progression);
            }
            if (!strings(lang.getListOrEmpty("chapter." + source.hex + ".chapter_subtitle")).isEmpty()
                    || !strings(tag.getListOrEmpty("subtitle")).isEmpty()) {
                dropped.add("chapter_subtitle");
            }
            present(tag, dropped, "default_hide_dependency_lines", "tags");
            if (!dropped.isEmpty()) {
                note.accept("dropped fields: " + String.join(", ", dropped));
            }

            // Quest ids within a chapter never take the name "chapter".
            Set<String> questIds = new HashSet<>(Set.of("chapter"));
            int sized = 0;
            int preset = 0;
            for (CompoundTag quest : tag.getListOrEmpty("quests").compoundStream().toList()) {
                // Quest indexes start at 1000 so their synthetic ids stay apart from the chapter
                // ones, which use the file index, as long as fewer than 1000 chapter files lack an
                // id.
                String hex = orSynthetic(hex(quest.get("id")), drafts.size() + 1000);
                // An untitled quest falls back to its hex id as the path segment.
                String name = title(quest, hex, lang, ignored -> {});
                // The "Quest <hex>" fallback yields an empty slug, so unique() uses "q" plus the
                // hex. A quest really titled that way gets the same id.
                String slug = name.equals("Quest " + hex) ? "" : slug(name);
                String id = chapterId + "/" + unique(questIds, slug, "q" + hex.toLowerCase(Locale.ROOT));
                // A hex seen twice maps to the later quest for dependencies and image clicks.
                ids.put(hex, id);
                for (CompoundTag task : quest.getListOrEmpty("tasks").compoundStream().toList()) {
                    String taskHex = hex(task.get("id"));
                    if (taskHex != null) taskOwners.put(taskHex, id);
                }
                // deps starts empty and is filled only once every quest id in every chapter is
                // known.
                drafts.add(new Draft(id, hex, chapterId, quest, tag, new ArrayList<>()));
                // 0 means the default size and is not counted.
                double size = quest.getDoubleOr("size", 0.0);
                // Counts exactly the sizes layout() will clamp; 1 and 0 are left alone there.
                if (size != 0 && (size < 0.5 || size > 3)) {
                    sized++;
                }
                if (!quest.getStringOr("preset", "").isEmpty()) {
                    preset++;
                }
            }
            if (sized > 0) {
                note.accept("quest sizes clamped to 0.5 to 3 (" + sized + " quests)");
            }
            if (preset > 0) {
                note.accept("quest presets dropped (" + preset + " quests)");
            }
            // Filters all drafts by chapter id, so it picks up exactly this chapter's quests.
            List<Draft> local = drafts.stream().filter(candidate -> candidate.chapter.equals(chapterId)).toList();
            // Must run before the images are queued, since each picture keeps this chapter's grid.
            Grid grid = place(local, positions, note);
            for (CompoundTag image : tag.getListOrEmpty("images").compoundStream().toList()) {
                pictures.add(new Picture(chapterId, image, grid));
            }
            // Keyed by chapter hex, so a dependency naming a chapter can expand to its quest ids.
            chapterQuests.put(source.hex, local.stream().map(Draft::id).toList());
        }

        // Per-quest report lines, prefixed with the quest id and its hex.
        Map<String, Consumer<String>> notes = new HashMap<>();
        for (Draft draft : drafts) {
            notes.put(draft.id, message -> report.add(draft.id + " (" + draft.hex + "): " + message));
        }
        // A dependency that names a chapter expands to every quest in it.
        // max_completable_dependents: 1 means only one of the dependents ever completes, so each
        // rules out every sibling rather than itself. Keyed by the completing quest; each entry
        // names the quests that may then no longer complete.
        Map<String, Set<String>> exclusive = new HashMap<>();
        Map<String, List<String>> dependents = new LinkedHashMap<>();
        for (Draft draft : drafts) {
            Consumer<String> note = notes.get(draft.id);
            // The legacy integer-array form reads as an empty list below, so the note is its only
            // trace.
            if (draft.tag.get("dependencies") instanceof IntArrayTag) {
                note.accept("legacy numeric dependencies dropped");
            }
            for (StringTag dep : strings(draft.tag.getListOrEmpty("dependencies"))) {
                String hex = hex(dep);
                List<String> targets;
                // Resolution order matters: a quest hex wins over a chapter hex, which wins over a
                // task hex, when one value could match more than one.
                if (ids.containsKey(hex)) {
                    targets = List.of(ids.get(hex));
                } else if (chapterQuests.containsKey(hex)) {
                    targets = chapterQuests.get(hex);
                    // The whole chapter dependency is dropped, not just the quest's own entry.
                    if (targets.contains(draft.id)) {
                        // A quest depending on its own chapter counted itself among it.
                        note.accept("dependency on its own chapter " + dep.value() + " dropped");
                        continue;
                    }
                    note.accept("dependency on chapter " + dep.value()
                            + " expanded to its " + targets.size() + " quests");
                } else if (taskOwners.containsKey(hex)) {
                    // FTB Quests dependencies may name a task; the task's quest stands in for it.
                    targets = List.of(taskOwners.get(hex));
                    note.accept("dependency on task " + dep.value()
                            + " replaced by its quest " + targets.getFirst());
                } else {
                    note.accept("unknown dependency " + dep.value() + " dropped");
                    continue;
                }
                for (String target : targets) {
                    // Self-references and repeats are skipped, so a chapter expansion that
                    // overlaps an explicit dependency adds each quest once.
                    if (target.equals(draft.id) || draft.deps.contains(target)) continue;
                    draft.deps.add(target);
                    // Reverse edges keyed by the dependency, filled in the same pass so the
                    // exclusivity step below sees the final dependency lists.
                    dependents.computeIfAbsent(target, k -> new ArrayList<>()).add(draft.id);
                }
            }
        }
        // With max 1, every dependent of this quest rules out every other one. For dependents X, Y
        // and Z, X excludes Y and Z, Y excludes X and Z, and so on. Sets merge pairs contributed
        // by several parents without duplicates.
        for (Draft draft : drafts) {
            int max = draft.tag.getIntOr("max_completable_dependents", 0);
            if (max == 1) {
                List<String> group = dependents.getOrDefault(draft.id, List.of());
                for (String a : group) {
                    for (String b : group) {
                        if (!a.equals(b)) {
                            exclusive.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
                        }
                    }
                }
            } else if (max > 1) {
                notes.get(draft.id).accept("max_completable_dependents " + max
                        + " dropped, only 1 is supported");
            }
        }
        // A quest with dependencies is concealed when it is hidden itself, or when all of its
        // dependencies are concealed.
        Set<String> concealed = new HashSet<>();
        for (Draft draft : drafts) {
            // Only quests with dependencies seed the set. A hidden quest without dependencies is
            // shown, which quest() reports.
            if (!draft.deps.isEmpty() && hidden(draft.tag, draft.chapterTag)) {
                concealed.add(draft.id);
            }
        }
        // A fixed point: each pass may conceal quests whose dependencies all became concealed in
        // an earlier pass. The set only grows, so the loop ends after at most one pass per quest
        // plus one.
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Draft draft : drafts) {
                if (draft.deps.isEmpty() || concealed.contains(draft.id)) continue;
                // A dependency on a quest that has no dependencies is never concealed, so
                // concealment stops at the first such quest in a chain.
                if (concealed.containsAll(draft.deps)) {
                    concealed.add(draft.id);
                    grew = true;
                }
            }
        }

        List<Quest> out = new ArrayList<>();
        for (Draft draft : drafts) {
            out.add(quest(draft, data, lang, tables, positions.get(draft.id),
                    List.copyOf(exclusive.getOrDefault(draft.id, Set.of())),
                    concealed.contains(draft.id), notes.get(draft.id)));
        }
        // A chapter with no icon of its own borrows its first quest's icon.
        List<Chapter> iconed = chapters.stream().map(chapter -> new Chapter(chapter.id(), chapter.title(),
                !chapter.icon().isEmpty() ? chapter.icon()
                        : out.stream().filter(quest -> quest.chapter().equals(chapter.id()))
                                .findFirst().map(Quest::icon).orElse(""),
                chapter.order(), chapter.scope(),
                pictures.stream().filter(picture -> picture.chapter.equals(chapter.id()))
                        .filter(picture -> !picture.tag.getBooleanOr("dev", false))
                        .map(picture -> decoration(picture, ids, chapterHexes, report)).toList(),
                chapter.style(), chapter.book(), chapter.group())).toList();
        // Only tables referenced by a TableReward on some quest are returned; inlined and unused
        // tables are not written.
        Set<String> used = out.stream().flatMap(quest -> quest.rewards().stream())
                .filter(reward -> reward.base() instanceof TableReward)
                .map(reward -> ((TableReward) reward.base()).table()).collect(Collectors.toSet());
        Set<String> grouped = chapters.stream().map(Chapter::group).collect(Collectors.toSet());
        // Groups no chapter uses are not written to book.json.
        bookGroups.keySet().retainAll(grouped);
        Book.Emergency emergency = emergency(data, report);
        if (!data.getStringOr("lock_message", "").isEmpty()) {
            report.add("data.snbt: dropped fields: lock_message");
        }
        // Lists are copied; the groups map is an unmodifiable view over the insertion-ordered map.
        return new Result(iconed, List.copyOf(out), List.copyOf(report),
                converted.values().stream().filter(table -> used.contains(table.id())).toList(),
                Collections.unmodifiableMap(bookGroups), emergency);
    }

    /**
     * Writes an imported result into a config tree. Opt-in by chapter folder: an existing chapter is
     * skipped unless {@code replace} is set, so an import can never clobber hand-authored
     * chapters by accident. Returns a line per chapter to report.
     */
    public static Written write(Path configRoot, Result result, boolean replace) throws IOException {
        List<String> lines = new ArrayList<>();
        int chapters = 0;
        int written = 0;
        int failed = 0;
        // Grouping keeps each chapter's quests in import order.
        Map<String, List<Quest>> byChapter = result.quests().stream()
                .collect(Collectors.groupingBy(Quest::chapter, LinkedHashMap::new, Collectors.toList()));
        for (Chapter chapter : result.chapters()) {
            List<Quest> quests = byChapter.getOrDefault(chapter.id(), List.of());
            Path folder = QuestFiles.chapterFile(configRoot, "main", chapter.id()).getParent();
            // With replace, the existing folder is counted and deleted before writing, so files no
            // longer in the import disappear.
            if (Files.exists(folder)) {
                if (!replace) {
                    lines.add(chapter.id() + ": skipped, the chapter folder already exists"
                            + " (use replace to overwrite)");
                    continue;
                }
                // Clear it first, so removing an item from the source removes it here too.
                long files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(Files::isRegularFile).count();
                }
                QuestFiles.deleteChapter(configRoot, chapter.id());
                lines.add(chapter.id() + ": replaced existing chapter folder (" + files + " files)");
            }
            // When writing fails after replace, the old folder was already deleted, so the chapter
            // ends up with no folder at all. Errors from walking or deleting the folder, and from
            // the table and book writes, are not caught here and end the whole write.
            try {
                QuestFiles.writeChapter(configRoot, chapter);
                for (Quest quest : quests) {
                    QuestFiles.writeQuest(configRoot, "main", quest);
                }
            } catch (IOException e) {
                // Remove the partial folder, so a bad quest fails one chapter rather than leaving it half written.
                QuestFiles.deleteChapter(configRoot, chapter.id());
                lines.add(chapter.id() + ": write failed, folder removed: " + e);
                failed++;
                continue;
            }
            lines.add(chapter.id() + ": wrote " + quests.size() + " quests");
            chapters++;
            written += quests.size();
        }
        // An existing table file is kept unless replace is set.
        for (RewardTable table : result.tables()) {
            Path file = QuestFiles.tableFile(configRoot, table.id());
            if (Files.exists(file) && !replace) {
                lines.add("reward_tables/" + table.id()
                        + ": skipped, the file already exists (use replace to overwrite)");
                continue;
            }
            QuestFiles.writeTable(configRoot, table);
            lines.add("reward_tables/" + table.id() + ": wrote");
        }
        // Chapter groups and emergency items live in book.json. We merge rather than replace, and
        // leave existing entries alone unless told otherwise, so a repeated import is harmless.
        if (!result.groups().isEmpty() || !result.emergency().items().isEmpty()) {
            book(configRoot, result, replace, lines);
        }
        // skipped is what remains: chapters neither written nor failed.
        return new Written(chapters, written, result.chapters().size() - chapters - failed,
                failed, List.copyOf(lines));
    }

    /** Merges the import's chapter groups and emergency items into book.json. */
    private static void book(Path configRoot, Result result, boolean replaceExisting,
                             List<String> lines) throws IOException {
        Path file = QuestFiles.bookFile(configRoot);
        JsonObject book = new JsonObject();
        if (Files.isRegularFile(file)) {
            try {
                // getAsJsonObject throws IllegalStateException when the top level is valid JSON
                // but not an object.
                book = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                // Report and stop, the chapters were still imported.
                lines.add("book.json: chapter groups and emergency items not written,"
                        + " the file is not a JSON object");
                return;
            }
        }
        if (!result.groups().isEmpty()) {
            // An existing groups object is updated in place; any other value under "groups" is
            // replaced by a new object.
            JsonObject entries = book.get("groups") instanceof JsonObject existing
                    ? existing : new JsonObject();
            result.groups().forEach((id, group) -> {
                // Without replace, only group ids not yet in the book are added. With it, imported
                // ids are overwritten and other entries are kept.
                if (replaceExisting || !entries.has(id)) {
                    entries.add(id, Book.Group.CODEC.encodeStart(JsonOps.INSTANCE, group).getOrThrow());
                }
            });
            book.add("groups", entries);
            // The count is every imported group, including ones left as they were.
            lines.add("book.json: wrote " + result.groups().size() + " chapter groups");
        }
        if (!result.emergency().items().isEmpty()) {
            // Emergency items are one block: kept whole, or replaced whole.
            if (!replaceExisting && book.has("emergency")) {
                lines.add("book.json: emergency items skipped, the book already has them"
                        + " (use replace to overwrite)");
            } else {
                book.add("emergency", Book.Emergency.CODEC.encodeStart(JsonOps.INSTANCE, result.emergency())
                        .getOrThrow());
                lines.add("book.json: wrote " + result.emergency().items().size() + " emergency items");
            }
        }
        QuestFiles.writeBook(configRoot, book);
    }

    private static Quest quest(Draft draft, CompoundTag data, CompoundTag lang,
                               Map<String, CompoundTag> tables, int[] pos, List<String> exclusive,
                               boolean concealed, Consumer<String> note) {
        CompoundTag tag = draft.tag;
        CompoundTag chapter = draft.chapterTag;
        note.accept("imported");
        String title = title(tag, draft.hex, lang, note);
        // Whether the title was a JSON component.
        boolean jsonText = json(rawTitle(tag, draft.hex, lang)) != null;
        // The subtitle and description lines become the description: JSON components are flattened
        // and {image:} markup becomes image content.
        List<Either<String, Content>> description = new ArrayList<>();
        String subtitle = lang.getString("quest." + draft.hex + ".quest_subtitle")
                .orElse(tag.getStringOr("subtitle", ""));
        ListTag lines = lang.getList("quest." + draft.hex + ".quest_desc")
                .orElse(tag.getListOrEmpty("description"));
        boolean markup = false;
        // A non-empty subtitle becomes the first description line and goes through the same JSON
        // and markup handling.
        for (String line : Stream.concat(subtitle.isEmpty() ? Stream.empty() : Stream.of(subtitle),
                strings(lines).stream().map(StringTag::value)).toList()) {
            String json = json(line);
            if (json != null) {
                // A subtitle carries the same component syntax, so the same rule has to reach it.
                jsonText = true;
                description.add(Either.left(json));
                continue;
            }
            // Image markup may sit anywhere in a line, so it is cut out by its own spans.
            List<Content> images = new ArrayList<>();
            StringBuilder rest = new StringBuilder();
            Matcher found = IMAGE.matcher(line);
            while (found.find()) {
                ImageContent image = image(found.group(1));
                if (image != null) images.add(image);
                // A readable image is cut out of the text. Unreadable image markup is left in,
                // quoted so that $ or \ in it is not read as a group reference; the markup loop
                // below then strips it like any other braces.
                found.appendReplacement(rest, image != null ? "" : Matcher.quoteReplacement(found.group()));
            }
            found.appendTail(rest);
            // Strip any remaining {...} markup until nothing changes.
            String unimaged = rest.toString();
            String stripped = unimaged;
            // Repeats until nothing changes, so nested braces go too: "x{a{b}}y" becomes "x{a}y",
            // then "xy".
            for (String before = null; !stripped.equals(before); before = stripped,
                    stripped = MARKUP.matcher(before).replaceAll("")) {}
            // Only what the brace stripping removed sets markup; readable images were already cut
            // out. In the rule below, a line that was "" stays, a line that was only
            // "{@pagebreak}" is dropped, and a line that was only a readable image yields just the
            // image.
            if (!stripped.equals(unimaged)) markup = true;
            // A line left empty by removed markup is dropped; a line blank to begin with is kept.
            if (!stripped.isBlank() || images.isEmpty() && stripped.equals(line)) {
                description.add(Either.left(text(stripped)));
            }
            // Images follow the remaining text of their line, so an image written mid-line ends up
            // after it.
            images.forEach(image -> description.add(Either.right(image)));
        }
        if (markup) {
            note.accept("description markup removed (images, page breaks, other {...})");
        }
        if (jsonText) {
            note.accept("JSON text flattened");
        }
        dropped(tag, lang, note);
        Dependencies deps = deps(tag, draft.deps, exclusive, note);
        boolean hasDeps = !draft.deps.isEmpty();

        boolean invisible = tag.getBooleanOr("invisible", false);
        boolean hidden = hidden(tag, chapter);
        if (hidden && !hasDeps) {
            note.accept("hidden without dependencies, shown instead");
        } else if (invisible) {
            note.accept("invisible (hidden until completed) approximated as hidden until dependencies are visible");
        } else if (concealed && !hidden) {
            note.accept("hidden until unlocked, its dependencies are hidden in FTB Quests");
        }
        // Concealment wins over hide_details_until_startable, so a concealed quest is always
        // HIDDEN.
        Visibility visibility = concealed ? Visibility.HIDDEN
                : flag(tag, "hide_details_until_startable", chapter, "hide_quest_details_until_startable")
                ? Visibility.UNKNOWN : Visibility.FULL;

        // Unset inherits the chapter's value, then the data.snbt default.
        boolean consume = tag.contains("consume_items") ? tag.getBooleanOr("consume_items", false)
                : chapter.contains("consume_items") ? chapter.getBooleanOr("consume_items", false)
                : data.getBooleanOr("default_consume_items", false);

        List<Task> tasks = new ArrayList<>();
        for (CompoundTag task : tag.getListOrEmpty("tasks").compoundStream().toList()) {
            tasks.add(task(task, consume, note));
        }
        List<Reward> rewards = new ArrayList<>();
        for (CompoundTag reward : tag.getListOrEmpty("rewards").compoundStream().toList()) {
            // An empty or "default" auto value takes data.snbt's default_autoclaim_rewards.
            Reward.Auto auto = auto(reward.getStringOr("auto", ""),
                    data.getStringOr("default_autoclaim_rewards", ""));
            // A table reward may expand to several rewards, each flagged alike.
            reward(reward, tables, false, note)
                    .forEach(mapped -> rewards.add(FlaggedReward.of(mapped, auto,
                            !reward.getBooleanOr("exclude_from_claim_all", false))));
        }
        // Without an explicit icon, the first item task's item is used.
        String icon = icon(tag, note);
        if (icon.isEmpty()) icon = firstItem(tag);
        // The repeat cooldown is clamped to 0 through Integer.MAX_VALUE. A negative
        // invisible_until_tasks becomes 0.
        return new Quest(draft.id, draft.chapter, title, List.copyOf(description), icon,
                pos[0], pos[1], deps, List.of(), List.copyOf(tasks), List.copyOf(rewards),
                visibility, tag.getBooleanOr("optional", false),
                flag(tag, "can_repeat", chapter, "default_repeatable_quest") ? Optional.of(
                        new Repeat(clamp(tag.getLongOr("repeat_cooldown", 0), 0))) : Optional.empty(),
                "", false, true, Optional.empty(), Notify.DEFAULT, true, Map.of(), Map.of(),
                shape(tag, chapter, data, note),
                flag(tag, "require_sequential_tasks", chapter, "require_sequential_tasks"),
                new Reveal(flag(tag, "hide_text_until_complete", chapter, "hide_text_until_complete"),
                        Math.max(0, tag.getIntOr("invisible_until_tasks", 0)),
                        tag.getBooleanOr("hide_lock_icon", false)),
                layout(tag));
    }

    /**
     * A size of 0 (unset) or 1 keeps the default layout; any other size is clamped to 0.5 to 3.
     */
    private static NodeLayout layout(CompoundTag quest) {
        double size = quest.getDoubleOr("size", 0.0);
        // Sizes outside the range are clamped: 5 gives 3, 0.2 gives 0.5.
        return size == 0 || size == 1
                ? NodeLayout.DEFAULT
                : new NodeLayout((float) Mth.clamp(size, 0.5, 3.0),
                        NodeLayout.Shift.ZERO, 1f, NodeLayout.Shift.ZERO);
    }

    private static Reward.Auto auto(String value, String serverDefault) {
        if (value.isEmpty() || value.equals("default")) value = serverDefault;
        return switch (value) {
            case "enabled" -> Reward.Auto.CLAIM;
            // Any other value, including an empty server default, means manual claiming.
            case "no_toast", "invisible" -> Reward.Auto.SILENT;
            default -> Reward.Auto.MANUAL;
        };
    }

    /**
     * The quest's shape. "default" defers to the chapter, then to data.snbt.
     */
    private static String shape(CompoundTag quest, CompoundTag chapter, CompoundTag data,
                                Consumer<String> note) {
        String shape = quest.getStringOr("shape", "");
        // Each level applies only while the value is still empty or "default".
        if (shape.isEmpty() || shape.equals("default")) shape = chapter.getStringOr("default_quest_shape", "");
        if (shape.isEmpty() || shape.equals("default")) shape = data.getStringOr("default_quest_shape", "");
        if (shape.isEmpty() || shape.equals("default")) return "";
        if (!Quest.SHAPES.contains(shape)) {
            // An unknown shape falls back to the default shape.
            note.accept("quest shape " + shape + " dropped");
            return "";
        }
        return shape;
    }

    /** Reports every task, reward and quest field EmbersQuesting has no representation for. */
    private static void dropped(CompoundTag tag, CompoundTag lang, Consumer<String> note) {
        List<String> dropped = new ArrayList<>();
        String progression = tag.getStringOr("progression_mode", "");
        if (!progression.isEmpty() && !progression.equals("default")) {
            dropped.add("progression_mode " + progression);
        }
        List<CompoundTag> tasks = tag.getListOrEmpty("tasks").compoundStream().toList();
        List<CompoundTag> rewards = tag.getListOrEmpty("rewards").compoundStream().toList();
        long optional = tasks.stream().filter(task -> task.getBooleanOr("optional_task", false)).count();
        long taskTitles = tasks.stream().filter(task -> titled(task, "task", lang)).count();
        // team_reward is reported when present, whatever its value.
        long team = rewards.stream().filter(reward -> reward.contains("team_reward")).count();
        long rewardTitles = rewards.stream().filter(reward -> titled(reward, "reward", lang)).count();
        if (optional > 0) dropped.add("optional_task (" + optional + " tasks)");
        if (taskTitles > 0) dropped.add("task titles (" + taskTitles + ")");
        if (team > 0) dropped.add("team_reward (" + team + " rewards)");
        if (rewardTitles > 0) dropped.add("reward titles (" + rewardTitles + ")");
        // Fields set to anything but their default are reported.
        present(tag, dropped, "hide_dependency_lines", "hide_dependent_lines", "guide_page",
                "disable_recipe_mod", "ignore_reward_blocking", "icon_scale", "min_width", "tags");
        long toasts = rewards.stream().filter(reward -> reward.getBooleanOr("disable_toast", false)).count();
        if (toasts > 0) dropped.add("disable_toast (" + toasts + " rewards)");
        if (!dropped.isEmpty()) {
            note.accept("dropped fields: " + String.join(", ", dropped));
        }
    }

    /** Adds each key to {@code dropped} that is set to something other than its default. */
    private static void present(CompoundTag tag, List<String> dropped, String... keys) {
        for (String key : keys) {
            // Booleans are numeric tags, so false reads as 0 and is not reported. icon_scale's
            // default is 1; every other numeric key's is 0. Any tag type not tested below counts
            // as set.
            Tag value = tag.get(key);
            // FTB Quests serializes these with its defaults omitted, so presence means a change.
            boolean set = value instanceof NumericTag number
                    ? number.doubleValue() != (key.equals("icon_scale") ? 1 : 0)
                    : value instanceof CollectionTag list ? !list.isEmpty()
                    : value instanceof StringTag string ? !string.value().isEmpty()
                    : value != null;
            if (set) {
                dropped.add(key);
            }
        }
    }

    private static boolean titled(CompoundTag tag, String type, CompoundTag lang) {
        // A lang title under the element's hex id, or its own title field, counts.
        return !lang.getStringOr(type + "." + hex(tag.get("id")) + ".title", "").isEmpty()
                || !tag.getStringOr("title", "").isEmpty();
    }

    /** The title before text() touches it. */
    private static String rawTitle(CompoundTag tag, String hex, CompoundTag lang) {
        String key = "quest." + hex + ".title";
        return lang.getString(key).orElse(tag.getStringOr("title", ""));
    }

    /**
     * An FTB Quests line holding a JSON text component, flattened to plain text, or null when the
     * line is not one.
     */
    private static @Nullable String json(String line) {
        // Only something that looks like a component is parsed, so a stray quote in a title survives.
        String trimmed = line.trim();
        // Only text wrapped in {} or [] is tried, so ordinary lines never reach the parser. Text
        // that parses but is no component gives null and goes through the markup path instead.
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}"))
                && !(trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            return null;
        }
        try {
            return flatten(JsonParser.parseString(trimmed));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // Not valid JSON after all.
            return null;
        }
    }

    /**
     * Flattens text, translate (preferring its fallback) and keybind components with their extras.
     * Score, selector and nbt components contribute no text; any other object gives null.
     */
    private static @Nullable String flatten(JsonElement json) {
        // Numbers and booleans flatten to their text.
        if (json instanceof JsonPrimitive primitive) {
            return primitive.getAsString();
        }
        StringBuilder out = new StringBuilder();
        // An empty array falls through to null and is not treated as JSON text.
        if (json instanceof JsonArray array && !array.isEmpty()) {
            for (JsonElement element : array) {
                String part = flatten(element);
                if (part == null) return null;
                out.append(part);
            }
            return out.toString();
        }
        if (json instanceof JsonObject object) {
            if (object.has("text")) {
                // getAsString may throw on a non-primitive value; json() catches that and treats
                // the line as plain text.
                out.append(object.get("text").getAsString());
            } else if (object.has("translate")) {
                out.append(object.has("fallback") ? object.get("fallback").getAsString()
                        : object.get("translate").getAsString());
            } else if (object.has("keybind")) {
                // Naming the binding is closer to what renders than losing it.
                out.append(object.get("keybind").getAsString());
            } else if (!object.has("score") && !object.has("selector") && !object.has("nbt")) {
                // Not a text component.
                return null;
            }
            if (object.get("extra") instanceof JsonArray extra) {
                String rest = flatten(extra);
                if (rest == null) return null;
                out.append(rest);
            }
            return out.toString();
        }
        return null;
    }

    private static String title(CompoundTag tag, String hex, CompoundTag lang, Consumer<String> note) {
        String raw = rawTitle(tag, hex, lang);
        String json = json(raw);
        String title = json != null ? json : text(raw);
        // A title of only formatting codes, such as "&r", counts as blank.
        if (!plain(title).isBlank()) return title;
        for (CompoundTag task : tag.getListOrEmpty("tasks").compoundStream().toList()) {
            String id = stackId(task.get("item"));
            // A smart filter is a selector for many items, so naming the quest after one of them is
            // trading a placeholder for a wrong guess.
            Identifier item = Identifier.tryParse(id);
            // A smart filter task is skipped and the search goes on to later item tasks.
            if (type(task).equals("item") && !id.isEmpty() && item != null
                    && !id.equals("ftbfiltersystem:smart_filter")) {
                // "blank_quest_light_gray_dye" -> "Blank Quest Light Gray Dye".
                String path = item.getPath().substring(item.getPath().lastIndexOf('/') + 1);
                String named = Stream.of(path.split("_"))
                        .filter(word -> !word.isEmpty())
                        .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                        .collect(Collectors.joining(" "));
                note.accept("no title, named after its first task item");
                return named;
            }
        }
        note.accept("no title");
        return "Quest " + hex;
    }

    private static Dependencies deps(CompoundTag tag, List<String> deps, List<String> exclusive,
                                     Consumer<String> note) {
        // The _started modes cannot be expressed, so they count as the completed ones.
        String requirement = tag.getStringOr("dependency_requirement", "");
        if (requirement.endsWith("_started")) {
            note.accept("dependency requirement " + requirement + " approximated as completed");
        }
        // N of M dependencies becomes an at-least requirement, capped at the known dependencies.
        int min = tag.getIntOr("min_required_dependencies", 0);
        // An N-of-M requirement ignores the one_ or all_ choice, and it is capped: 3 required of 2
        // known becomes 2.
        if (min > 0 && !deps.isEmpty()) {
            if (min > deps.size()) {
                note.accept("min_required_dependencies " + min + " lowered to the " + deps.size()
                        + " known dependencies");
            }
            return new Dependencies(List.of(), List.of(), Math.min(min, deps.size()),
                    List.copyOf(deps), exclusive);
        }
        // With min unset, one_ modes need any dependency; every other mode needs all of them.
        boolean any = requirement.startsWith("one_");
        return new Dependencies(any ? List.of() : List.copyOf(deps),
                any ? List.copyOf(deps) : List.of(), 0, List.of(), exclusive);
    }

    private static Task task(CompoundTag tag, boolean consumeDefault, Consumer<String> note) {
        return switch (type(tag)) {
            case "item" -> {
                String id = stackId(tag.get("item"));
                // Clamped to 1 through Integer.MAX_VALUE: 0 gives 1, and 5000000000 gives
                // 2147483647.
                int count = clamp(tag.getLongOr("count", 0), 1);
                // The task's own consume_items overrides the inherited quest, chapter or data.snbt
                // value.
                boolean consume = tag.contains("consume_items") ? tag.getBooleanOr("consume_items", false)
                        : consumeDefault;
                ItemTask.Mode mode = consume ? ItemTask.Mode.CONSUME : ItemTask.Mode.DETECT;
                if (tag.getBooleanOr("only_from_crafting", false)) {
                    note.accept("item task only_from_crafting ignored");
                }
                String matching = tag.getStringOr("match_components", "");
                // Components are compared only in fuzzy or strict mode; with any other value they
                // are reported and not matched.
                boolean compared = matching.equals("fuzzy") || matching.equals("strict");
                CompoundTag stack = tag.get("item") instanceof CompoundTag compound ? compound : new CompoundTag();
                // ftbfiltersystem:smart_filter stores its filter under the ftbfiltersystem:filter
                // component. Only an item_tag filter, alone or wrapped in and/or, maps to a tag match.
                if (id.equals("ftbfiltersystem:smart_filter")) {
                    String filter = stack.getCompoundOrEmpty("components").getStringOr("ftbfiltersystem:filter", "");
                    Matcher matcher = TAG_FILTER.matcher(filter);
                    // Group 1 holds a bare item_tag id, group 2 one wrapped in and() or or().
                    // "ftbfiltersystem:and(item_tag(c:ingots))" gives c:ingots.
                    Identifier tagId = matcher.matches()
                            ? Identifier.tryParse(matcher.group(1) != null ? matcher.group(1) : matcher.group(2))
                            : null;
                    if (tagId == null) {
                        note.accept("item filter " + filter + " not supported, task replaced by a checkmark");
                        yield new CheckmarkTask();
                    }
                    yield new ItemTask(new ItemMatch(Optional.empty(),
                            Optional.of(TagKey.create(Registries.ITEM, tagId))), count, mode);
                }
                Identifier item = Identifier.tryParse(id);
                if (id.isEmpty() || item == null) {
                    note.accept("item task without a readable item replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                CompoundTag components = stack.getCompoundOrEmpty("components");
                // && binds tighter: a legacy tag is always reported, components only when not
                // compared.
                if (stack.contains("tag") || !components.isEmpty() && !compared) {
                    note.accept("item task components on " + id + " ignored");
                }
                yield new ItemTask(new ItemMatch(Optional.of(item), Optional.empty(),
                        compared && !components.isEmpty() ? Optional.of(components) : Optional.empty(),
                        matching.equals("strict") ? ItemMatch.Compare.STRICT : ItemMatch.Compare.FUZZY,
                        false), count, mode);
            }
            case "kill" -> {
                Optional<String> name = Optional.of(tag.getStringOr("custom_name", ""))
                        .filter(custom -> !custom.isEmpty());
                // An unreadable string filter leaves the task in place with no nbt condition.
                Optional<NbtPredicate> nbt = Optional.empty();
                // nbt_filter is either a compound or its SNBT as one string.
                if (tag.get("nbt_filter") instanceof CompoundTag filter && !filter.isEmpty()) {
                    nbt = Optional.of(new NbtPredicate(filter));
                } else if (!tag.getStringOr("nbt_filter", "").isEmpty()) {
                    try {
                        nbt = Optional.of(new NbtPredicate(
                                TagParser.parseCompoundFully(tag.getStringOr("nbt_filter", ""))));
                    } catch (CommandSyntaxException e) {
                        note.accept("kill task nbt_filter unreadable, ignored");
                    }
                }
                int count = clamp(tag.getLongOr("value", 0), 1);
                // An entity type tag wins over a single entity when both are set.
                Identifier entityTag = Identifier.tryParse(tag.getStringOr("entityTypeTag", ""));
                if (!tag.getStringOr("entityTypeTag", "").isEmpty() && entityTag != null) {
                    yield new KillTask(Optional.empty(),
                            Optional.of(TagKey.create(Registries.ENTITY_TYPE, entityTag)),
                            count, true, name, nbt);
                }
                Identifier entity = Identifier.tryParse(tag.getStringOr("entity", ""));
                if (!tag.getStringOr("entity", "").isEmpty() && entity != null) {
                    yield new KillTask(Optional.of(entity), Optional.empty(),
                            count, true, name, nbt);
                }
                note.accept("kill task without a readable entity replaced by a checkmark");
                yield new CheckmarkTask();
            }
            case "advancement" -> {
                Identifier advancement = Identifier.tryParse(tag.getStringOr("advancement", ""));
                if (tag.getStringOr("advancement", "").isEmpty() || advancement == null) {
                    note.accept("advancement task without a readable advancement replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                yield new AdvancementTask(advancement, Optional.of(
                        tag.getStringOr("criterion", "")).filter(criterion -> !criterion.isEmpty()));
            }
            case "dimension" -> {
                Identifier dimension = Identifier.tryParse(tag.getStringOr("dimension", ""));
                if (tag.getStringOr("dimension", "").isEmpty() || dimension == null) {
                    note.accept("dimension task without a readable dimension replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                yield new LocationTask(Optional.of(ResourceKey.create(Registries.DIMENSION, dimension)),
                        Optional.empty(), Optional.empty());
            }
            // The value is a registry id; a leading # names a tag, anything else a single entry.
            case "biome", "structure" -> {
                String type = type(tag);
                String ref = tag.getStringOr(type, "");
                // The # is removed only to check the id; the stored ref keeps it, so a tag stays a
                // tag.
                if (ref.isEmpty() || Identifier.tryParse(ref.startsWith("#") ? ref.substring(1) : ref) == null) {
                    note.accept(type + " task without a readable " + type + " replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                yield type.equals("biome") ? new LocationTask(Optional.empty(), Optional.of(ref),
                        Optional.empty()) : new LocationTask(Optional.empty(), Optional.empty(),
                        Optional.of(ref));
            }
            case "gamestage" -> {
                if (tag.getStringOr("stage", "").isEmpty()) {
                    note.accept("gamestage task without a stage replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                yield new StageTask(tag.getStringOr("stage", ""), tag.getBooleanOr("team_stage", false));
            }
            case "location" -> {
                int[] position = tag.getIntArray("position").orElse(new int[0]);
                int[] size = tag.getIntArray("size").orElse(new int[0]);
                Identifier dimension = Identifier.tryParse(tag.getStringOr("dimension", ""));
                // An unreadable dimension, or ignore_dimension, leaves the area valid in every
                // dimension rather than replacing the task.
                if (position.length != 3 || size.length != 3) {
                    note.accept("location task without a readable position replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                // Size is inclusive from the corner: size 3,1,3 spans from to from + 2,0,2, and 0
                // on an axis spans one block.
                BlockPos from = new BlockPos(position[0], position[1], position[2]);
                // 0 means "as small as possible", which is one block.
                BlockPos to = from.offset(Math.max(1, size[0]) - 1, Math.max(1, size[1]) - 1,
                        Math.max(1, size[2]) - 1);
                Optional<ResourceKey<Level>> level =
                        !tag.getBooleanOr("ignore_dimension", false) && dimension != null
                        ? Optional.of(ResourceKey.create(Registries.DIMENSION, dimension))
                        : Optional.empty();
                yield new CoordinatesTask(level, Optional.empty(), 0, Optional.of(from),
                        Optional.of(to));
            }
            case "stat" -> {
                Identifier stat = Identifier.tryParse(tag.getStringOr("stat", ""));
                if (tag.getStringOr("stat", "").isEmpty() || stat == null) {
                    note.accept("stat task without a readable stat replaced by a checkmark");
                    yield new CheckmarkTask();
                }
                yield new StatTask(stat, clamp(tag.getLongOr("value", 0), 1));
            }
            case "xp" -> {
                int value = clamp(tag.getLongOr("value", 0), 1);
                // The same slot order as the xp rewards: levels first, points second.
                yield tag.getBooleanOr("points", false) ? new XpTask(0, value, ItemTask.Mode.CONSUME)
                        : new XpTask(value, 0, ItemTask.Mode.CONSUME);
            }
            case "checkmark" -> new CheckmarkTask();
            default -> {
                // Unknown task types are reported with their data.
                CompoundTag values = tag.copy();
                values.remove("id");
                values.remove("type");
                note.accept(type(tag) + " task replaced by a checkmark: " + values);
                yield new CheckmarkTask();
            }
        };
    }

    /**
     * One FTB Quests reward into zero or more of ours. A table (the four in {@link #TABLE_REWARDS}) maps
     * to a {@link TableReward} naming its shared table when it has one, or is inlined otherwise;
     * any other reward maps to one. A table reward inside a reward table is dropped.
     */
    private static List<Reward> reward(CompoundTag tag, Map<String, CompoundTag> tables, boolean nested, Consumer<String> note) {
        switch (type(tag)) {
            case "item" -> {
                // An item reward without a readable item grants nothing, so it is dropped.
                ItemReward item = item(tag.get("item"), tag.getIntOr("count", 0), note);
                if (item == null) {
                    note.accept("item reward without a readable item dropped");
                    return List.of();
                }
                if (tag.getIntOr("random_bonus", 0) > 0) {
                    note.accept("item reward random_bonus " + tag.getIntOr("random_bonus", 0) + " ignored");
                }
                if (tag.getBooleanOr("only_one", false)) {
                    note.accept("item reward only_one ignored");
                }
                return List.of(item);
            }
            case "command" -> {
                String command = tag.getStringOr("command", "");
                if (command.isBlank()) {
                    note.accept("empty command reward dropped");
                    return List.of();
                }
                // Placeholders outside the known set are reported.
                Matcher placeholders = MARKUP.matcher(command);
                while (placeholders.find()) {
                    if (!PLACEHOLDERS.contains(placeholders.group())) {
                        note.accept("command placeholder " + placeholders.group() + " kept as is");
                    }
                }
                // An explicit permission_level wins over elevate_perms, which means 2. Then 0 is
                // raised to 2 and anything above 4 is capped: 3 stays 3, 7 becomes 4.
                int level = tag.contains("permission_level") ? tag.getIntOr("permission_level", 0)
                        : tag.getBooleanOr("elevate_perms", false) ? 2 : 0;
                // Level 0 is raised to 2; higher levels are capped at 4.
                if (level == 0) {
                    note.accept("command reward ran with player permissions in FTB Quests,"
                            + " it now runs at permission level 2");
                }
                return List.of(new CommandReward(command, level == 0 ? 2 : Math.min(level, 4),
                        tag.getBooleanOr("silent", false)));
            }
            case "xp" -> {
                // Negative amounts become 0, in both xp rewards.
                return List.of(new XpReward(0, Math.max(0, tag.getIntOr("xp", 0))));
            }
            case "xp_levels" -> {
                return List.of(new XpReward(Math.max(0, tag.getIntOr("xp_levels", 0)), 0));
            }
            case "gamestage" -> {
                String stage = tag.getStringOr("stage", "");
                if (stage.isEmpty()) {
                    note.accept("gamestage reward without a stage dropped");
                    return List.of();
                }
                return List.of(new StageReward(stage, tag.getBooleanOr("team_stage", false),
                        tag.getBooleanOr("remove", false)));
            }
            default -> {
                if (!TABLE_REWARDS.contains(type(tag))) {
                    // Modded and unknown reward types have no mapping.
                    note.accept(type(tag) + " reward dropped");
                    return List.of();
                }
                // Entries of a table are mapped with nested set, so a table never expands another
                // table and mapping cannot recurse.
                if (nested) {
                    note.accept(type(tag) + " reward inside a reward table dropped");
                    return List.of();
                }
                return table(type(tag), tag, tables, note);
            }
        }
    }

    /** A reward table, by reference or inline, mapped by its {@link #type FTB Quests type}. */
    private static List<Reward> table(String type, CompoundTag tag, Map<String, CompoundTag> tables, Consumer<String> note) {
        long tableId = tag.getLongOr("table_id", 0);
        // %016X prints a long as unsigned two's complement, so this key matches the one hex()
        // built from the table file's id. table_id 255 gives 00000000000000FF, and -1 gives
        // sixteen Fs. When -1 comes without table_data, the lookup uses that all-F key.
        String hex = String.format("%016X", tableId);
        // table_id -1 carries its whole table inline as table_data; otherwise it names the file.
        CompoundTag table = tableId == -1 && tag.get("table_data") instanceof CompoundTag data
                ? data : tables.get(hex);
        // A table file that convert() rejected is still in the map without the shared key, so a
        // reward naming it is inlined here rather than reported as not found.
        if (table == null) {
            note.accept(type + " reward table " + hex + " not found, dropped");
            return List.of();
        }
        // A table converted to a shared table is referenced by id rather than inlined.
        if (table.contains(SHARED) && shared(type, table)) {
            // Both conditions are needed to reference a table by id: the file was converted to a
            // shared table, and this reward type's shape fits one. Otherwise the same table is
            // inlined below.
            String id = table.getStringOr(SHARED, "");
            TableReward.Mode mode = switch (type) {
                case "choice" -> TableReward.Mode.CHOICE;
                case "all_table" -> TableReward.Mode.ALL;
                // random and loot both draw by weight.
                default -> TableReward.Mode.RANDOM;
            };
            return List.of(new TableReward(id, mode));
        }
        return switch (type) {
            // all_table gives every entry.
            case "all_table" -> {
                List<Reward> entries = new ArrayList<>();
                for (CompoundTag entry : table.getListOrEmpty("rewards").compoundStream().toList()) {
                    // No table map is passed, since a nested table reward is dropped before any
                    // lookup.
                    entries.addAll(reward(entry, Map.of(), true, note));
                }
                yield entries;
            }
            // A table backed by a loot table becomes a loot table reward; otherwise a weighted draw.
            case "random", "loot" -> {
                // A loot table id takes over the table; its listed entries are then not used.
                if (!table.getStringOr("loot_table_id", "").isEmpty()) {
                    Identifier loot = Identifier.tryParse(table.getStringOr("loot_table_id", ""));
                    if (loot == null) {
                        note.accept(type + " reward table " + hex + " loot table "
                                + table.getStringOr("loot_table_id", "") + " unreadable, dropped");
                        yield List.of();
                    }
                    yield List.of(new LootTableReward(ResourceKey.create(Registries.LOOT_TABLE, loot)));
                }
                yield random(type, hex, table, note);
            }
            default -> {
                List<Reward> entries = new ArrayList<>();
                for (CompoundTag entry : table.getListOrEmpty("rewards").compoundStream().toList()) {
                    entries.addAll(reward(entry, Map.of(), true, note));
                }
                if (entries.isEmpty()) {
                    note.accept("choice reward table " + hex + " has no usable entries, dropped");
                    yield List.of();
                }
                yield List.<Reward>of(new ChoiceReward(List.copyOf(entries)));
            }
        };
    }

    /**
     * An inline FTB Quests table, written out. A weight 0 entry is given whenever the table picks,
     * so {@link RandomReward} cannot express it; each one is pulled out as its own always-given reward.
     */
    private static List<Reward> random(String type, String hex, CompoundTag table, Consumer<String> note) {
        List<Reward> always = new ArrayList<>();
        List<Reward> rewards = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (CompoundTag tag : table.getListOrEmpty("rewards").compoundStream().toList()) {
            List<Reward> mapped = reward(tag, Map.of(), true, note);
            // Entries that map to no reward are skipped.
            if (mapped.size() != 1) continue;
            // A missing weight means 1; only an explicit 0 means always given.
            float weight = tag.contains("weight") ? tag.getFloatOr("weight", 0) : 1;
            if (weight == 0) always.add(mapped.getFirst());
            else {
                rewards.add(mapped.getFirst());
                weights.add(weight);
            }
        }
        if (rewards.isEmpty() && always.isEmpty()) {
            note.accept(type + " reward table " + hex + " has no usable entries, dropped");
            return List.of();
        }
        // With only weight 0 entries there is nothing to draw, so they are just given.
        if (rewards.isEmpty()) return always;
        // Only a loot table uses its empty weight.
        float empty = type.equals("loot") ? Math.max(0f, table.getFloatOr("empty_weight", 0f)) : 0f;
        // A random table's empty_weight is ignored here; only loot tables use it.
        always.add(weighted(rewards, weights, empty, table.getIntOr("loot_size", 0)));
        return always;
    }

    /**
     * Whether this table can be referenced as a shared table: always for choice and all_table;
     * otherwise only without a loot table, without an empty weight on a random table, and without
     * weight 0 entries.
     */
    private static boolean shared(String type, CompoundTag table) {
        return switch (type) {
            case "choice", "all_table" -> true;
            default -> table.getStringOr("loot_table_id", "").isEmpty()
                    && !(type.equals("random") && table.getFloatOr("empty_weight", 0f) > 0f)
                    && table.getListOrEmpty("rewards").compoundStream().noneMatch(
                            entry -> entry.contains("weight") && entry.getFloatOr("weight", 0f) == 0f);
        };
    }

    /**
     * Converts a parsed reward table file into a {@link RewardTable}, or null when it holds no
     * usable entries.
     */
    private static @Nullable RewardTable convert(String id, String title, CompoundTag table, Consumer<String> note) {
        List<Reward> rewards = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (CompoundTag tag : table.getListOrEmpty("rewards").compoundStream().toList()) {
            List<Reward> mapped = reward(tag, Map.of(), true, note);
            if (mapped.size() != 1) continue; // entries that map to no single reward are skipped
            rewards.add(mapped.getFirst());
            // Weight 0 stays 0 here and becomes 1 in weighted().
            weights.add(tag.contains("weight") ? tag.getFloatOr("weight", 0f) : 1f);
        }
        if (rewards.isEmpty()) {
            note.accept("no usable entries, not imported");
            return null;
        }
        // A weight of 0 is FTB Quests' "always given", which a shared table cannot express.
        if (weights.contains(0f)) {
            // Unlike random(), a shared table uses the empty weight of every table type.
            note.accept("weight 0 entries (always given) have weight 1 in the shared table");
        }
        return new RewardTable(id, title, icon(table, note),
                weighted(rewards, weights, Math.max(0f, table.getFloatOr("empty_weight", 0f)),
                        table.getIntOr("loot_size", 0)));
    }

    /**
     * One draw over many rewards: their weights, the table's empty weight and its rolls, in one
     * {@link RandomReward}. Weights are only kept relative to each other, so they are scaled to the
     * table's own unit (1, 10 or 100, by whichever decimal places appear): a table written 1/1/1 with
     * empty 0.1 means 10/10/10/1.
     */
    private static RandomReward weighted(List<Reward> rewards, List<Float> weights, float empty, int rolls) {
        List<Float> all = new ArrayList<>(weights);
        all.add(empty);
        // The scale is the smallest of 1, 10 or 100 that makes every weight and the empty weight
        // whole. For 0.25 and 0.5 it is 100, giving 25 and 50. Anything finer, such as 0.333,
        // still uses 100 and rounds to 33.
        int scale = all.stream().allMatch(FtbqImport::whole) ? 1
                : all.stream().allMatch(w -> whole(w * 10)) ? 10 : 100;
        List<RandomReward.Option> options = new ArrayList<>();
        for (int i = 0; i < rewards.size(); i++) {
            // Every option weighs at least 1, so a tiny weight such as 0.001 (0.1 after scaling)
            // still becomes 1 rather than an option that can never be drawn.
            options.add(new RandomReward.Option(rewards.get(i), Math.max(1, Math.round(weights.get(i) * scale))));
        }
        // Rolls are raised to at least 1. The empty weight is only rounded, so it may be 0.
        return new RandomReward(List.copyOf(options), Math.max(1, rolls), Math.round(empty * scale));
    }

    /** Whether a weight lands on a whole number of its scale, within what float weights keep. */
    private static boolean whole(float value) {
        // The tolerance absorbs float error, since 0.1F times 10 is not exactly 1.
        return Math.abs(value - Math.round(value)) < 1e-3;
    }

    private static @Nullable ItemReward item(@Nullable Tag tag, int count, Consumer<String> note) {
        String id = stackId(tag);
        Identifier item = Identifier.tryParse(id);
        if (id.isEmpty() || item == null) return null;
        CompoundTag stack = tag instanceof CompoundTag compound ? compound : new CompoundTag();
        // stack.tag is the legacy nbt wrapper, which is not read.
        if (stack.contains("tag")) {
            note.accept("item reward legacy nbt on " + id + " ignored");
        }
        CompoundTag components = stack.getCompoundOrEmpty("components");
        // A positive reward count wins; otherwise the stack's own count, at least 1.
        int amount = count > 0 ? count : Math.max(1, stack.contains("count")
                ? stack.getIntOr("count", 0) : stack.getIntOr("Count", 0));
        // A positive reward count wins. Otherwise the stack's "count", then the legacy "Count", at
        // least 1: count 0 with a 16 stack gives 16, and neither set gives 1.
        return new ItemReward(item, amount,
                components.isEmpty() ? Optional.empty() : Optional.of(components));
    }

    /**
     * The world's emergency items, read best-effort. An item that cannot be read is reported
     * and skipped.
     */
    private static Book.Emergency emergency(CompoundTag data, List<String> report) {
        List<ItemReward> items = new ArrayList<>();
        if (data.get("emergency_items") instanceof ListTag list) {
            for (Tag stack : list) {
                ItemReward item = item(stack, 0, message -> report.add("emergency items: " + message));
                if (item == null) {
                    report.add("emergency items: an item without a readable id dropped");
                    continue;
                }
                items.add(item);
            }
        }
        // A missing cooldown keeps the NONE default; a negative one becomes 0.
        int cooldown = data.contains("emergency_items_cooldown")
                ? data.getIntOr("emergency_items_cooldown", 0) : Book.Emergency.NONE.cooldown();
        return new Book.Emergency(List.copyOf(items), Math.max(0, cooldown));
    }

    /** Both item stack encodings: the plain id string and the compound with an id. */
    private static String stackId(@Nullable Tag tag) {
        if (tag instanceof StringTag string) {
            return string.value();
        }
        // Any other tag type, or none, gives "".
        return tag instanceof CompoundTag compound ? compound.getStringOr("id", "") : "";
    }

    private static List<StringTag> strings(ListTag list) {
        // Non-string entries are skipped without a note.
        return list.stream().filter(StringTag.class::isInstance).map(StringTag.class::cast).toList();
    }

    private static String type(CompoundTag tag) {
        String type = tag.getStringOr("type", "");
        if (type.startsWith("ftbquests:")) type = type.substring("ftbquests:".length());
        // A missing type means item, for tasks and rewards alike; the ftbquests: namespace is
        // stripped, so both spellings match.
        return type.isEmpty() ? "item" : type;
    }

    private static int clamp(long value, int min) {
        // Caps at Integer.MAX_VALUE before the int cast, so large longs do not wrap.
        return (int) Math.max(min, Math.min(value, Integer.MAX_VALUE));
    }

    /**
     * Converts FTB Quests text: a bare {@code {lang.key}} becomes a visible placeholder, {@code \&} a
     * literal ampersand, and {@code &} formatting codes section-sign codes.
     */
    static String text(String raw) {
        // Only a whole-string reference is replaced: "{quest.x}" gives "<lang key=quest.x>", while
        // "see {quest.x}" goes through the code conversion unchanged.
        if (LANG_REF.matcher(raw).matches()) {
            return "<lang key=" + raw.substring(1, raw.length() - 1) + ">";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The next char is lowercased, so &A and &a both become §a. At the end of the string
            // it is 0, which leaves a trailing & as is.
            char next = i + 1 < raw.length() ? Character.toLowerCase(raw.charAt(i + 1)) : 0;
            // The escape is tested before the code, so "\&a" gives a literal "&a" rather than a
            // color.
            if (c == '\\' && next == '&') {
                out.append('&');
                i++; // an escaped &, which is how FTB Quests writes a literal ampersand
            } else if (c == '&' && next != 0 && CODES.indexOf(next) >= 0) {
                out.append('§').append(next); // FTB Quests colors in & codes
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Titles lose their codes in the slug and in the all-formatting check. */
    private static String plain(String text) {
        // Removes § together with the character after it. A trailing lone § stays.
        return text.replaceAll("§.", "");
    }

    /** {@code "The first tutorial!"} -> {@code "the_first_tutorial"}. */
    static String slug(String text) {
        // Anything outside a-z and 0-9, including accented letters, becomes one underscore per
        // run. "Über Stuff" gives "ber_stuff", and a title of only such letters gives "", which
        // unique() replaces with its fallback.
        String slug = plain(text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        int start = 0;
        int end = slug.length();
        while (start < end && slug.charAt(start) == '_') start++;
        while (end > start && slug.charAt(end - 1) == '_') end--;
        return slug.substring(start, end);
    }

    /** Appends _2, _3 on ids already taken or reserved, falling back when the slug is empty. */
    private static String unique(Set<String> taken, String slug, String fallback) {
        String base = slug.isEmpty() ? fallback : slug;
        String id = base;
        // A reserved name is skipped without being added to taken, so "con" becomes "con_2". Only
        // the id returned is recorded. Fallback ids are a letter plus 16 hex digits, so they never
        // equal a reserved name.
        for (int n = 2; RESERVED.contains(id) || !taken.add(id); n++) {
            id = base + "_" + n;
        }
        return id;
    }

    private static @Nullable String hex(@Nullable Tag tag) {
        if (tag instanceof NumericTag number) {
            // Numeric ids and hex string ids both end up as 16 uppercase hex digits, so 26 and
            // "#1a" name the same object. A string longer than 16 hex digits, or one that is not
            // hex at all, gives null.
            return String.format("%016X", number.longValue());
        }
        if (tag == null) return null;
        // Anything else is read as a hex string, with or without a leading #.
        String raw = tag.asString().orElse("");
        if (raw.startsWith("#")) raw = raw.substring(1);
        try {
            return String.format("%016X", Long.parseUnsignedLong(raw, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String orSynthetic(@Nullable String hex, int index) {
        // Setting the top 16 bits marks a synthetic id. The index fills the low bits, so each
        // id-less chapter or quest gets a different hex.
        return hex != null ? hex : String.format("%016X", 0xFFFF_0000_0000_0000L | index);
    }

    private static List<Path> snbtFiles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            // Sorted, so files are always processed in the same order. A missing folder gives no
            // files.
            return files.filter(file -> file.getFileName().toString().endsWith(".snbt")
                    && Files.isRegularFile(file)).sorted().toList();
        }
    }

    private static CompoundTag optional(Path file) throws IOException {
        // Unlike loadOrSkip(), a broken file here ends the import.
        return Files.isRegularFile(file) ? load(file) : new CompoundTag();
    }

    /** A broken authored file is a per-file event; it does not abort the result. */
    private static @Nullable CompoundTag loadOrSkip(Path file, List<String> report) throws IOException {
        try {
            // Only IllegalArgumentException is treated as a broken file; an IOException still
            // aborts the import.
            return Snbt.read(file);
        } catch (IllegalArgumentException e) {
            report.add(file.getParent().getFileName() + "/" + file.getFileName() + ": skipped, " + e.getMessage());
            return null;
        }
    }

    private static CompoundTag load(Path file) throws IOException {
        try {
            return Snbt.read(file);
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    private static long cell(Draft quest, int scale) {
        // Packs the rounded x into the high 32 bits and y into the low 32, so two nodes share a
        // key only when both coordinates match. The mask stops a negative y from spreading its
        // sign bits into x: x 1, y -1 packs to 0x00000001FFFFFFFF.
        return ((long) coord(quest.tag.getDoubleOr("x", 0), scale)) << 32
                ^ (coord(quest.tag.getDoubleOr("y", 0), scale) & 0xFFFFFFFFL);
    }

    private static int coord(double v, int scale) {
        // Math.round rounds halves up: 0.5 at scale 1 is 1, and -0.5 is 0.
        return (int) Math.round(v * scale);
    }

    /** An image's position in node-layout units, offset so the quests start at 0. */
    private static Decoration decoration(Picture picture, Map<String, String> ids, Map<String, String> chapters,
                                         List<String> report) {
        CompoundTag tag = picture.tag;
        Grid grid = picture.grid;
        // Width and height scale with the grid, like the node positions.
        float width = (float) (tag.getDoubleOr("width", 0) * grid.scale);
        float height = (float) (tag.getDoubleOr("height", 0) * grid.scale);
        // Image x and y are centres in FTB Quests units. The image is scaled with the grid,
        // shifted by the chapter's minimum, moved back by half its size, then moved to a node's
        // middle. Scale 2, x 3, width 1, minX 2 gives width 2 and x 6 - 2 - 1 + 0.40625 = 3.40625.
        float x = (float) (tag.getDoubleOr("x", 0) * grid.scale - grid.minX) - width / 2 + NODE_CENTER;
        float y = (float) (tag.getDoubleOr("y", 0) * grid.scale - grid.minY) - height / 2 + NODE_CENTER;
        List<String> tooltip = strings(tag.getListOrEmpty("hover")).stream().map(line -> text(line.value())).toList();
        String click = tag.getStringOr("click", "");
        // A click target is a URL, or a quest or chapter hex id with an optional leading '#'.
        String hex = click.startsWith("#") ? click.substring(1) : click;
        // A hex click target matches only when written exactly as hex() formats ids, 16 uppercase
        // digits, since the maps are keyed that way.
        Optional<ClickAction> link = click.startsWith("http://") || click.startsWith("https://")
                ? Optional.of(new ClickAction("open_url", click))
                : ids.containsKey(hex) ? Optional.of(new ClickAction("open_quest", ids.get(hex)))
                : chapters.containsKey(hex) ? Optional.<ClickAction>of(new ClickAction("open_chapter", chapters.get(hex)))
                : Optional.empty();
        if (link.isEmpty() && !click.isEmpty()) {
            report.add(picture.chapter + ": image click '" + click + "' was not imported");
        }
        // An order above 0 sets the flag; 0 and negative values do not.
        return new Decoration(new ImageContent(texture(tag.getStringOr("image", "")), 0, 0, Align.CENTER, 1, 2),
                x, y, width, height, tag.getIntOr("order", 0) > 0, tooltip, link);
    }

    /**
     * Reads {image:...} markup. An option without a colon or with a bad width, height or align value
     * fails the whole markup, which is then left in the text; unknown options are ignored.
     */
    private static @Nullable ImageContent image(String markup) {
        // The first word is the texture; the rest are key:value options.
        String[] parts = markup.trim().split("\\s+");
        // Empty markup such as "{image:}" is not an image.
        if (parts[0].isEmpty()) return null;
        int width = 0;
        int height = 0;
        Align align = Align.CENTER;
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon < 0) return null;
            String key = parts[i].substring(0, colon);
            String value = parts[i].substring(colon + 1);
            try {
                switch (key) {
                    case "width" -> width = Math.max(0, Integer.parseInt(value));
                    case "height" -> height = Math.max(0, Integer.parseInt(value));
                    case "align" -> align = switch (value) {
                        case "left", "0" -> Align.LEFT;
                        case "center", "1" -> Align.CENTER;
                        case "right", "2" -> Align.RIGHT;
                        // Thrown to share the failure path of a bad number, so the whole markup is
                        // rejected.
                        default -> throw new NumberFormatException(value);
                    };
                    default -> { } // other options are ignored
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // With no options the image gets width 0, height 0 and centre alignment. A negative width
        // or height becomes 0.
        return new ImageContent(texture(parts[0]), width, height, align, 1, 2);
    }

    /** FTB Quests textures carry no namespace for the game's own; ours require one. */
    private static String texture(String path) {
        // Any colon counts as a namespace: "textures/a.png" becomes "minecraft:textures/a.png".
        return path.contains(":") ? path : "minecraft:" + path;
    }

    /**
     * The smallest grid on which no two nodes share a cell, or, when every scale collides, scale 4
     * with the collisions reported.
     */
    private static Grid place(List<Draft> quests, Map<String, int[]> positions, Consumer<String> note) {
        // 0 means no scale in SCALES avoided a collision.
        int scale = 0;
        for (int s : SCALES) {
            Set<Long> cells = new HashSet<>();
            // allMatch stops at the first repeated cell. An empty chapter matches at scale 1.
            if (quests.stream().allMatch(q -> cells.add(cell(q, s)))) {
                scale = s;
                break;
            }
        }
        if (scale == 0) {
            scale = 4;
            Map<Long, List<String>> byCell = new LinkedHashMap<>();
            for (Draft quest : quests) {
                byCell.computeIfAbsent(cell(quest, 4), k -> new ArrayList<>()).add(quest.id);
            }
            for (List<String> shared : byCell.values()) {
                if (shared.size() > 1) {
                    note.accept("positions collide at scale 4: " + String.join(", ", shared));
                }
            }
        }
        int s = scale;
        // The minimum shifts the chapter so its top-left node sits at 0,0. Quests at x 0.5 and 1
        // both round to 1 at scale 1, so scale 2 is used: 1 and 2, stored as 0 and 1.
        int minX = quests.stream().mapToInt(q -> coord(q.tag.getDoubleOr("x", 0), s)).min().orElse(0);
        int minY = quests.stream().mapToInt(q -> coord(q.tag.getDoubleOr("y", 0), s)).min().orElse(0);
        for (Draft quest : quests) {
            positions.put(quest.id, new int[] {
                coord(quest.tag.getDoubleOr("x", 0), s) - minX,
                coord(quest.tag.getDoubleOr("y", 0), s) - minY });
        }
        // Images are laid out later with this same scale and offset, so they stay aligned with the
        // nodes.
        return new Grid(s, minX, minY);
    }

    /**
     * Whether the quest is hidden before its dependencies allow it, reading each flag from the quest
     * or, when unset there, from its chapter.
     */
    private static boolean hidden(CompoundTag tag, CompoundTag chapter) {
        // The legacy `hide` key is used when hide_until_deps_visible is absent.
        boolean hideUntilDepsVisible = !tag.contains("hide_until_deps_visible") && tag.contains("hide")
                ? tag.getBooleanOr("hide", false)
                : flag(tag, "hide_until_deps_visible", chapter, "hide_quest_until_deps_visible");
        // invisible always hides, whatever the chapter sets.
        return hideUntilDepsVisible
                || flag(tag, "hide_until_deps_complete", chapter, "hide_quest_until_deps_complete")
                || tag.getBooleanOr("invisible", false);
    }

    /** A quest value, field by field, inheriting the chapter's when the quest does not set it. */
    private static boolean flag(CompoundTag quest, String key, CompoundTag chapter, String chapterKey) {
        // contains() lets an explicit false on the quest override a true on its chapter.
        return quest.contains(key) ? quest.getBooleanOr(key, false) : chapter.getBooleanOr(chapterKey, false);
    }

    /**
     * The icon's item id, or empty when there is none. A custom image icon or an unreadable icon is
     * dropped and reported.
     */
    private static String icon(CompoundTag tag, Consumer<String> note) {
        // An absent icon is not reported; only one that is present but unusable is.
        if (!tag.contains("icon")) return "";
        String id = stackId(tag.get("icon"));
        if (id.equals("ftbquests:custom_icon")) {
            note.accept("custom image icon dropped");
            return "";
        }
        if (id.isEmpty() || Identifier.tryParse(id) == null) {
            note.accept("icon could not be read, dropped");
            return "";
        }
        return id;
    }

    /**
     * The item of the quest's first item task, or empty when that task has no usable item or there
     * is no item task.
     */
    private static String firstItem(CompoundTag quest) {
        for (CompoundTag task : quest.getListOrEmpty("tasks").compoundStream().toList()) {
            if (type(task).equals("item")) {
                String id = stackId(task.get("item"));
                // Only the first item task counts. If it is a smart filter or unreadable, the
                // result is "" even when a later item task has an item.
                return id.equals("ftbfiltersystem:smart_filter")
                        || Identifier.tryParse(id) == null ? "" : id;
            }
        }
        return "";
    }
}
