package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Copies and pastes quest constellations. A clipboard is the JSON of one
 * {@link Clip}, so it round-trips through the OS clipboard as text.
 *
 * <p>A paste re-ids every quest, rewrites their dependencies to the new ids, and
 * shifts them onto the target cell, so the same shape can be stamped any number
 * of times without collisions.
 */
public final class EditorClipboard {
    /**
     * Written under the "embersquesting" field; paste returns no ops for any clip whose number
     * differs, so a change in the clip layout needs a new value here.
     */
    private static final int VERSION = 1;

    private EditorClipboard() {}

    /**
     * The clipboard payload for {@code ids} in {@code book}.
     */
    public static String copy(QuestBook book, Collection<String> ids) {
        return copy(book, ids, List.of());
    }

    /** As {@link #copy(QuestBook, Collection)}, carrying free-form decorations too. */
    public static String copy(QuestBook book, Collection<String> ids, List<Decoration> decorations) {
        // Ids with no quest in the book are dropped, and the order of ids is kept.
        List<Quest> quests = ids.stream().map(book::quest).filter(Objects::nonNull).toList();
        // The clip records the first quest's chapter; paste reads relative references against it.
        // A clip holding only decorations gets an empty chapter.
        String chapter = quests.isEmpty() ? "" : quests.getFirst().chapter();
        return Clip.CODEC.encodeStart(JsonOps.INSTANCE, new Clip(VERSION, chapter, quests, decorations)).getOrThrow()
                .toString();
    }

    /**
     * Paste {@code text} into {@code chapter} with its top-left at the cell
     * {@code (cellX, cellY)}. Returns no ops when the text is not a clip.
     */
    public static List<EditOp> paste(QuestBook book, String text, String chapter, int cellX, int cellY) {
        Clip clip;
        try {
            // Valid JSON that is not a clip gives an empty result, which becomes null and then no
            // ops. Only JSON syntax errors are caught.
            DataResult<Clip> parsed = Clip.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(text));
            clip = parsed.result().orElse(null);
        } catch (JsonParseException malformed) {
            return List.of();
        }
        // && binds tighter than ||, so a clip is refused only when it has neither quests nor
        // decorations. This also guarantees that the min() calls below have at least one value.
        if (clip == null || clip.version != VERSION || clip.quests.isEmpty() && clip.decorations.isEmpty()) {
            return List.of();
        }

        // The shift moves the clip's top-left to the target cell. Decorations are floored to a
        // cell, so -0.5 counts as -1. Example: quests at x 3 and 5 plus a decoration at 1.7 give a
        // min of 1, so cellX 10 gives dx 9.
        int dx = cellX
                - IntStream.concat(clip.quests.stream().mapToInt(Quest::x),
                                clip.decorations.stream().mapToInt(d -> (int) Math.floor(d.x())))
                        .min().getAsInt();
        int dy = cellY
                - IntStream.concat(clip.quests.stream().mapToInt(Quest::y),
                                clip.decorations.stream().mapToInt(d -> (int) Math.floor(d.y())))
                        .min().getAsInt();

        List<EditOp> ops = new ArrayList<>(place(book, clip.chapter, clip.quests, chapter, dx, dy));

        // Decorations ride along on the chapter that now holds the paste, shifted
        // by the same amount, so the backdrop lands where the quests do.
        Chapter target = book.chapters().get(chapter);
        if (target != null && !clip.decorations.isEmpty()) {
            // Existing decorations are kept and the pasted ones are appended.
            List<Decoration> decorations = new ArrayList<>(target.decorations());
            decorations.addAll(place(target.decorations(), clip.decorations, dx, dy));
            ops.add(Decorations.put(target, decorations));
        }
        return ops;
    }

    /**
     * {@code decorations} re-homed {@code dx,dy} from where they were. A paste
     * landing exactly on an item already there is nudged, so pasting twice
     * produces two separate items rather than silently collapsing into one.
     */
    static List<Decoration> place(List<Decoration> existing, List<Decoration> decorations, float dx, float dy) {
        List<Decoration> placed = decorations.stream()
                .map(d -> Decorations.with(d, d.x() + dx, d.y() + dy, d.front()))
                .toList();
        // Each retry starts again from the originals with the offset grown by 0.25 on both axes. A
        // clash is judged by equals against the existing items, and the nudging repeats until no
        // pasted item matches one.
        return placed.stream().anyMatch(existing::contains)
                ? place(existing, decorations, dx + 0.25f, dy + 0.25f)
                : placed;
    }

    /**
     * The ops that place {@code quests} (read from {@code source}) into
     * {@code chapter}, shifted by {@code (dx, dy)}.
     */
    static List<EditOp> place(QuestBook book, String source, List<Quest> quests, String chapter, int dx, int dy) {
        String prefix = chapter + "/";

        // Each copy gets its own id, chosen against what is already here so that
        // duplicating the same clip twice grows instead of overwriting.
        Set<String> taken = new HashSet<>(book.quests().keySet());
        taken.addAll(book.aliases().keySet());
        Map<String, String> ids = new HashMap<>();
        for (Quest quest : quests) {
            // Takes the part after the first '/'. An id with no '/' is kept whole, since indexOf
            // gives -1.
            String local = quest.id().substring(quest.id().indexOf('/') + 1);
            String id = prefix + ClientEditor.uniqueId(local, "quest", s -> taken.contains(prefix + s));
            // Adding each new id here keeps two clip quests with the same local name from getting
            // the same id.
            taken.add(id);
            ids.put(quest.id(), id);
        }

        // A reference into the clip follows it to its new id; anything else is
        // kept, written out as an absolute id.
        UnaryOperator<String> remap = ref -> {
            // A bare reference belongs to the copied chapter. For example "a" read from source
            // "c1" becomes "c1/a". A dependency outside the clip keeps pointing at the original
            // quest.
            String full = ref.contains("/") ? ref : source + "/" + ref;
            return ids.getOrDefault(full, full);
        };

        List<EditOp> ops = new ArrayList<>();
        for (Quest q : quests) {
            // Copies start with no aliases. Their dependencies and routes use the remapped ids and
            // are shifted by the same offset.
            ops.add(new EditOp.PutQuest(new Quest(
                    ids.get(q.id()), chapter, q.title(), q.description(), q.icon(), q.x() + dx, q.y() + dy,
                    q.deps().map(remap), List.of(), q.tasks(), q.rewards(), q.visibility(), q.optional(),
                    q.repeat(), q.style(), q.accept(), q.abandon(), q.fail(), q.notices(), q.tooltip(), q.icons(),
                    routes(q, remap, dx, dy), q.shape(), q.sequential(), q.reveal(), q.layout())));
        }
        return ops;
    }

    /** {@code quest}'s routes re-keyed into the pasted id space, shifted with it. */
    private static Map<String, Route> routes(
            Quest quest, UnaryOperator<String> remap, int dx, int dy) {
        Map<String, Route> routes = new HashMap<>();
        quest.routes().forEach((dep, route) -> routes.put(remap.apply(dep), route.shift(dx, dy)));
        return routes;
    }

    /**
     * Duplicate {@code ids} — a copy of each, offset a cell from the originals so
     * it does not land on them.
     */
    public static List<EditOp> duplicate(QuestBook book, Collection<String> ids) {
        // Duplicates go into the chapter of the first quest found, with no decorations.
        Quest first = ids.stream().map(book::quest).filter(Objects::nonNull).findFirst().orElse(null);
        return first == null ? List.of() : duplicate(book, first.chapter(), ids, List.of());
    }

    /** As {@link #duplicate(QuestBook, Collection)}, carrying decorations too. */
    public static List<EditOp> duplicate(QuestBook book, String chapter, Collection<String> ids,
                                         List<Decoration> decorations) {
        List<Quest> quests = ids.stream().map(book::quest).filter(Objects::nonNull).toList();
        if (quests.isEmpty() && decorations.isEmpty()) return List.of();
        int x = IntStream.concat(quests.stream().mapToInt(Quest::x),
                        decorations.stream().mapToInt(d -> (int) Math.floor(d.x())))
                .min().getAsInt();
        int y = IntStream.concat(quests.stream().mapToInt(Quest::y),
                        decorations.stream().mapToInt(d -> (int) Math.floor(d.y())))
                .min().getAsInt();
        // The copy goes through the same JSON text as a real paste, one cell right and down from
        // the selection's top-left. For example, a min of (4,2) puts the copy's top-left at (5,3).
        return paste(book, copy(book, ids, decorations), chapter, x + 1, y + 1);
    }

    /**
     * Move a quest to another chapter. Its id is rewritten to sit beneath the new
     * chapter; the old id survives as an alias.
     */
    public static List<EditOp> move(QuestBook book, String id, String chapter) {
        Quest q = book.quest(id);
        // No ops if the quest is missing, is already in that chapter, or the target chapter does
        // not exist.
        if (q == null || q.chapter().equals(chapter) || !book.chapters().containsKey(chapter)) {
            return List.of();
        }
        String prefix = chapter + "/";
        // The new local id must not match an existing quest or alias in the target chapter.
        String local = ClientEditor.uniqueId(q.id().substring(q.id().indexOf('/') + 1), "quest",
                s -> book.quests().containsKey(prefix + s) || book.aliases().containsKey(prefix + s));

        // Relative references are resolved inside the quest's own chapter, so they
        // are written out as absolute ids before moving.
        UnaryOperator<String> absolute = ref -> ref.contains("/") ? ref : q.chapter() + "/" + ref;
        // The old id becomes an alias, alongside the existing aliases made absolute. distinct()
        // drops repeats.
        List<String> aliases = Stream.concat(q.aliases().stream().map(absolute), Stream.of(q.id()))
                .distinct().toList();

        Map<String, Route> routes = new HashMap<>();
        // Routes are re-keyed but not shifted, because the quest keeps its x and y.
        q.routes().forEach((dep, route) -> routes.put(absolute.apply(dep), route));

        Quest moved = new Quest(
                prefix + local, chapter, q.title(), q.description(), q.icon(), q.x(), q.y(),
                q.deps().map(absolute), aliases, q.tasks(), q.rewards(), q.visibility(), q.optional(),
                q.repeat(), q.style(), q.accept(), q.abandon(), q.fail(), q.notices(), q.tooltip(), q.icons(),
                Map.copyOf(routes), q.shape(), q.sequential(), q.reveal(), q.layout());
        // The new quest is put before the old one is deleted.
        return List.of(new EditOp.PutQuest(moved), new EditOp.DeleteQuest(q.id()));
    }

    /** Copy {@code ids} and free-form decorations to the OS clipboard. */
    public static void toClipboard(Collection<String> ids, List<Decoration> decorations) {
        Minecraft.getInstance().keyboardHandler.setClipboard(copy(ClientQuests.book(), ids, decorations));
    }

    /** Paste from the OS clipboard into {@code chapter} at the given cell. */
    public static List<EditOp> fromClipboard(String chapter, int cellX, int cellY) {
        return paste(ClientQuests.book(), Minecraft.getInstance().keyboardHandler.getClipboard(),
                chapter, cellX, cellY);
    }

    /** The clipboard shape of a copy. */
    private record Clip(int version, String chapter, List<Quest> quests, List<Decoration> decorations) {
        /**
         * The version field name doubles as a marker, so JSON without it does not parse as a clip.
         */
        static final Codec<Clip> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("embersquesting").forGetter(Clip::version),
                Codec.STRING.fieldOf("chapter").forGetter(Clip::chapter),
                Quest.CODEC.listOf().fieldOf("quests").forGetter(Clip::quests),
                // Optional so a clip without decorations still parses.
                Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of())
                        .forGetter(Clip::decorations)
        ).apply(instance, Clip::new));
    }
}
