package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of editor mode: whether the player may edit and is editing, the edit batches
 * sent to the server one at a time, and the undo and redo history of this player's batches.
 * Each batch is stored with the batch that takes it back, worked out from the book as it was
 * when the batch went out.
 */
public final class ClientEditor {
    private static boolean active;
    /** The batch waiting for the server's answer; null while none is out. */
    @Nullable
    private static Pending pending;
    /** The number of the last batch sent; the server's answer carries it back. */
    private static int batches;
    private static final Deque<Step> UNDO = new ArrayDeque<>();
    private static final Deque<Step> REDO = new ArrayDeque<>();

    static {
        ClientQuests.addListener(ClientEditor::heard);
    }

    private ClientEditor() {
    }

    /** Whether the player may edit quests: gamemasters only, as the server checks too. */
    public static boolean allowed() {
        var player = Minecraft.getInstance().player;
        return player != null && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Whether editor mode is on. */
    public static boolean active() {
        return active && allowed();
    }

    /** Turns editor mode on or off, here and on the server (which then sends the whole book). */
    public static void toggle() {
        if (!active && !allowed()) return;
        active = !active;
        if (!active) clear();
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(active));
    }

    /** Leaves editor mode and forgets the history and the batch out, as the server does when the player leaves. */
    public static void clear() {
        active = false;
        UNDO.clear();
        REDO.clear();
        pending = null;
    }

    /**
     * Sends one batch of edits. False, and nothing sent, while the previous batch has no answer
     * yet or editor mode is off; an empty batch sends nothing and counts as done.
     */
    public static boolean send(List<EditOp> ops) {
        if (pending != null || !active()) return false;
        if (ops.isEmpty()) return true;
        Step step = new Step(List.copyOf(ops), inverse(ClientQuests.book(), ops));
        UNDO.push(step);
        dispatch(step, Direction.DO);
        return true;
    }

    /** Takes back this player's last batch. */
    public static void undo() {
        if (pending != null || UNDO.isEmpty() || !active()) return;
        Step step = UNDO.pop();
        REDO.push(step);
        dispatch(step, Direction.UNDO);
    }

    /** Puts back the last batch taken back. */
    public static void redo() {
        if (pending != null || REDO.isEmpty() || !active()) return;
        Step step = REDO.pop();
        UNDO.push(step);
        dispatch(step, Direction.REDO);
    }

    /**
     * An id for something new, from {@code base} made id-safe ({@code kind} when nothing of it is
     * left), with {@code _2}, {@code _3}, … appended while {@code taken} says it is in use. A base
     * already numbered counts on from its stem, so copying {@code a_2} gives {@code a_3}.
     */
    public static String uniqueId(String base, String kind, Predicate<String> taken) {
        String slug = base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        if (slug.isEmpty()) slug = kind;
        if (!taken.test(slug)) return slug;
        String stem = slug.replaceFirst("_\\d+$", "");
        if (stem.isEmpty()) stem = slug;
        for (int n = 2; ; n++) {
            String id = stem + "_" + n;
            if (!taken.test(id)) return id;
        }
    }

    private static void dispatch(Step step, Direction direction) {
        pending = new Pending(++batches, step, direction);
        NetworkHelper.getInstance().sendToServer(new C2SEditPayload(batches,
                direction == Direction.UNDO ? step.back() : step.forward()));
    }

    /** The answer to the batch out frees the next one; a refused batch leaves the history as it was before it. */
    private static void heard() {
        S2CEditResultPayload result = ClientQuests.lastEdit();
        Pending done = pending;
        if (result == null || done == null || result.id() != done.id()) return;
        pending = null;
        if (result.ok()) {
            if (done.direction() == Direction.DO) REDO.clear();
            return;
        }
        switch (done.direction()) {
            case DO -> UNDO.remove(done.step());
            case UNDO -> {
                REDO.remove(done.step());
                UNDO.push(done.step());
            }
            case REDO -> {
                UNDO.remove(done.step());
                REDO.push(done.step());
            }
        }
    }

    /**
     * The batch that takes {@code ops} back, against {@code book} as it is before them: each op's
     * inverse, last op first. Ops later in the batch see the changes of the earlier ones.
     */
    static List<EditOp> inverse(QuestBook book, List<EditOp> ops) {
        Map<String, Optional<Quest>> quests = new HashMap<>();
        Map<String, Optional<Chapter>> chapters = new HashMap<>();
        Map<String, RewardTable> tables = new HashMap<>();
        Map<String, Book> books = new HashMap<>();
        List<List<EditOp>> parts = new ArrayList<>();
        for (EditOp op : ops) {
            switch (op) {
                case EditOp.PutQuest put -> {
                    Quest before = quest(book, quests, put.quest().id());
                    parts.add(List.of(before != null ? new EditOp.PutQuest(before) : new EditOp.DeleteQuest(put.quest().id())));
                    quests.put(put.quest().id(), Optional.of(put.quest()));
                }
                case EditOp.DeleteQuest delete -> {
                    String id = book.canonical(delete.id()) != null ? book.canonical(delete.id()) : delete.id();
                    Quest before = quest(book, quests, id);
                    if (before != null) parts.add(List.of(new EditOp.PutQuest(before)));
                    quests.put(id, Optional.empty());
                }
                case EditOp.PutChapter put -> {
                    Chapter before = chapter(book, chapters, put.chapter().id());
                    parts.add(List.of(before != null ? new EditOp.PutChapter(before) : new EditOp.DeleteChapter(put.chapter().id())));
                    chapters.put(put.chapter().id(), Optional.of(put.chapter()));
                }
                case EditOp.DeleteChapter delete -> {
                    Chapter before = chapter(book, chapters, delete.id());
                    if (before == null) break;
                    // The chapter's quests go with it, so taking it back brings them back too.
                    List<EditOp> back = new ArrayList<>();
                    back.add(new EditOp.PutChapter(before));
                    for (Quest quest : book.quests().values()) {
                        Quest now = quest(book, quests, quest.id());
                        if (now != null && now.chapter().equals(delete.id())) {
                            back.add(new EditOp.PutQuest(now));
                            quests.put(quest.id(), Optional.empty());
                        }
                    }
                    parts.add(back);
                    chapters.put(delete.id(), Optional.empty());
                }
                case EditOp.PutTable put -> {
                    RewardTable before = tables.containsKey(put.table().id()) ? tables.get(put.table().id())
                            : book.tables().get(put.table().id());
                    // A new table has no file to go back to; taking it back leaves it unused.
                    if (before != null) parts.add(List.of(new EditOp.PutTable(before)));
                    tables.put(put.table().id(), put.table());
                }
                case EditOp.PutBook put -> {
                    Book before = books.containsKey(put.id()) ? books.get(put.id()) : book.book(put.id());
                    parts.add(List.of(new EditOp.PutBook(put.id(), before)));
                    books.put(put.id(), put.book());
                }
                case EditOp.SetRoute set -> {
                    Quest before = quest(book, quests, set.questId());
                    if (before == null) break;
                    Route old = before.routes().get(set.dep());
                    parts.add(List.of(new EditOp.SetRoute(set.questId(), set.dep(), Optional.ofNullable(old))));
                    quests.put(before.id(), Optional.of(before.withRoute(set.dep(), set.route())));
                }
            }
        }
        List<EditOp> out = new ArrayList<>();
        for (int i = parts.size() - 1; i >= 0; i--) out.addAll(parts.get(i));
        return out;
    }

    @Nullable
    private static Quest quest(QuestBook book, Map<String, Optional<Quest>> changed, String id) {
        Optional<Quest> seen = changed.get(id);
        return seen != null ? seen.orElse(null) : book.quests().get(id);
    }

    @Nullable
    private static Chapter chapter(QuestBook book, Map<String, Optional<Chapter>> changed, String id) {
        Optional<Chapter> seen = changed.get(id);
        return seen != null ? seen.orElse(null) : book.chapters().get(id);
    }

    /** A batch and the batch that takes it back. */
    private record Step(List<EditOp> forward, List<EditOp> back) {
    }

    /** Which way a batch goes out: first done, taken back, or put back. */
    private enum Direction { DO, UNDO, REDO }

    /** The batch out: its number, its step and which way it went. */
    private record Pending(int id, Step step, Direction direction) {
    }
}
