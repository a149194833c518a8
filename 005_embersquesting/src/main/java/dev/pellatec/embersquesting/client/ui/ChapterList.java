/*
 * Builds the sidebar's chapter column inside a scroller, and offers static helpers that group,
 * order, count and title a book's chapters. refresh is the entry point. It re-reads the seen set,
 * clears the scroller and adds one button per section: a plain chapter row, or a group header
 * followed by its member rows while that group is open. Rows come from a screen template when
 * parts supplies one, else from a built Button. Clicking a group header stores the new collapse
 * state and calls refresh again. The New button's click handler reads world, which only the last
 * refresh sets.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.inventory.Badges;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

/** The chapter column: rows, collapsible groups, and their done-ness and counts. */
final class ChapterList {

    /**
     * Holds what Scrollers.contain returned for the given scroller; each refresh empties it and
     * re-adds every row.
     */
    private final ScrollerView list;
    private final Button inbox;
    private final Button newChapter;
    /**
     * Placeholder that refresh adds only when the book has no chapters to show.
     */
    private final Label empty = new Label();
    /**
     * Gets the chapter id on a normal click; onRead gets it instead on a shift-click while that
     * row had unread quests.
     */
    private final Consumer<String> onSelect;
    private final Consumer<String> onRead;
    private final ScreenParts parts;

    /** The world style being viewed, or null — drives the New button's label and action. */
    @Nullable private String world;

    /** Which quests the player has already seen, for the unread dots. */
    private Predicate<String> seen = id -> true;

    /**
     * Until the first refresh, world is null, so the New button opens the new-chapter menu.
     */
    ChapterList(ScrollerView list, Button inbox, Button newChapter, ScreenParts parts,
                Consumer<String> onSelect, Consumer<String> onRead, Runnable onInbox) {
        this.list = Scrollers.contain(list);
        this.parts = parts;
        this.inbox = inbox;
        this.newChapter = newChapter;
        this.onSelect = onSelect;
        this.onRead = onRead;

        inbox.setOnClick(event -> onInbox.run());
        // The button always adds — to the tree, or inside a world.
        newChapter.setOnClick(event -> {
            if (world != null) EditorMenus.newWorld(world);
            else EditorMenus.newChapter(newChapter, event);
        });
        // A right-click (button 1) opens the book menu, but only while the editor is active.
        newChapter.addEventListener("mouseDown", event -> {
            if (event.button == 1 && ClientEditor.active())
                EditorMenus.book(newChapter, event, QuestScreen.book());
        });

        empty.setText(Component.translatable("embersquesting.ui.no_chapters"));
        empty.addClass("eq_chapters_empty");
    }

    /**
     * Chapters grouped for the sidebar: each named {@code group} becomes one
     * collapsible row, chapters with no group their own rows. Ordered by the
     * group's {@code order} (else first chapter wins).
     */
    record Section(String group, List<Chapter> chapters) {}

    /** {@code bookId}'s chapters, grouped and ordered. */
    static List<Section> sections(QuestBook book, String bookId) {
        // Sections are appended in the order their first chapter appears, which already follows
        // chapter order because the stream is sorted.
        List<Section> sections = new ArrayList<>();
        // Maps each group name to the member list owned by its Section, so later chapters of that
        // group join the same list in chapter order.
        Map<String, List<Chapter>> groups = new LinkedHashMap<>();
        book.chapters().values().stream()
                .filter(chapter -> chapter.book().equals(bookId))
                .sorted(Comparator.comparingInt(Chapter::order))
                .forEach(chapter -> {
                    // An ungrouped chapter becomes a section of its own with an empty group name.
                    if (chapter.group().isEmpty()) {
                        sections.add(new Section("", List.of(chapter)));
                        return;
                    }
                    // The section is created when its group's first chapter is seen, so it holds
                    // that chapter's position before the sort below.
                    groups.computeIfAbsent(chapter.group(), group -> {
                        List<Chapter> members = new ArrayList<>();
                        sections.add(new Section(group, members));
                        return members;
                    }).add(chapter);
                });

        // A group that chapters name but the book does not define sorts by its first chapter, like
        // an ungrouped one.
        Map<String, Book.Group> defined = book.book(bookId).groups();
        // Sort key example: group x (first chapter order 1, defined order 10) and ungrouped
        // chapter B (order 5) give keys 10 and 5, so B comes first. If x has no order, its key is
        // 1 and x leads. Ties fall back to the first chapter's order.
        sections.sort(Comparator
                .comparingInt((Section section) -> section.group.isEmpty() || !defined.containsKey(section.group)
                        ? section.chapters.getFirst().order()
                        : defined.get(section.group).order().orElseGet(() -> section.chapters.getFirst().order()))
                .thenComparingInt(section -> section.chapters.getFirst().order()));
        return sections;
    }

    /** {@link #sections} flattened to one reading order. */
    static List<Chapter> ordered(QuestBook book, String bookId) {
        return sections(book, bookId).stream().flatMap(section -> section.chapters.stream()).toList();
    }

    /** A finished quest — completed or already claimed. */
    static boolean done(@Nullable QuestState state) {
        // A null state counts as not done.
        return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    /** The quests that live in a chapter — all of them, whatever a player can currently see. */
    static List<Quest> quests(QuestBook book, String chapter) {
        return book.quests().values().stream()
                .filter(quest -> quest.chapter().equals(chapter))
                .toList();
    }

    /** Done versus counted quests. */
    record Count(long done, int total) {
        /**
         * Identity for reduce: adding it changes nothing.
         */
        static final Count NONE = new Count(0, 0);

        Count plus(Count other) {
            return new Count(done + other.done, total + other.total);
        }

        boolean finished() {
            // An empty chapter (0/0) never counts as finished.
            return total > 0 && done == total;
        }

        Component text() {
            return Component.literal(done + "/" + total);
        }
    }

    static Count count(QuestBook book, String chapter) {
        // Counts against the client's current progress over every quest in the chapter.
        return count(book, ProgressLookup.of(ClientQuests.progress()), quests(book, chapter));
    }

    /** Both the done and the total count only {@link Progression#counted} quests. */
    static Count count(QuestBook book, ProgressLookup lookup, Collection<Quest> quests) {
        List<Quest> counted = Progression.counted(book, lookup, quests);
        // Done quests are picked from the counted list, so done never exceeds total.
        return new Count(counted.stream().filter(quest -> Progression.done(book, lookup, quest.id())).count(), counted.size());
    }

    /** Completed quests whose rewards are still waiting to be claimed. */
    static long unclaimed(List<Quest> quests) {
        // Only COMPLETED counts here. CLAIMED quests are finished and no longer waiting.
        return quests.stream().filter(quest -> ClientQuests.state(quest.id()) == QuestState.COMPLETED).count();
    }

    /** Quests the badges count as unread. */
    static long unread(Collection<Quest> quests, Predicate<String> seen) {
        return quests.stream().filter(quest -> Badges.unread(ClientQuests.state(quest.id()), seen.test(quest.id()))).count();
    }

    /** The unread marker, when there is something unread behind a row. */
    static void dot(UIElement row, long unread, String tip) {
        // Zero or fewer unread quests add no dot.
        if (unread <= 0) return;
        UnreadDot dot = new UnreadDot();
        dot.style(style -> style.tooltips(Component.translatable(tip, unread)));
        row.addChild(dot);
    }

    /** The chapter's display name, with legacy codes applied and dark colours lifted. */
    static Component title(Chapter chapter) {
        return readable(Description.legacy(chapter.title()));
    }

    /** Lifts near-black colours so titles stay readable on the dark rows. */
    static Component readable(Component title) {
        // Rebuilds the text segment by segment, keeping each segment's style and changing only its
        // colour.
        MutableComponent out = Component.empty();
        title.visit((style, text) -> {
            TextColor color = style.getColor();
            out.append(Component.literal(text).withStyle(color == null
                    ? style
                    : style.withColor(lighten(color.getValue()))));
            // Returning empty tells visit to keep going, so every segment is copied.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Blends a colour towards white just enough, leaving anything already bright untouched. */
    static int lighten(int rgb) {
        // Unpacks the three 8-bit channels. Any bits above the low 24 are masked off and do not
        // reach the result.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Relative luminance in 0..1, using the Rec. 709 weights on the raw channel values.
        double luma = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255;
        if (luma >= 0.4) return rgb;
        // Blending by t raises luma to exactly 0.4, because luma is linear in the channels. Black
        // gives t = 0.4, and each channel becomes round(102), so 0x666666. Pure blue (luma 0.0722)
        // gives t ≈ 0.353, which yields 0x5A5AFF.
        double t = (0.4 - luma) / (1 - luma);
        return ((int) Math.round(r + (255 - r) * t) << 16)
                | ((int) Math.round(g + (255 - g) * t) << 8)
                | (int) Math.round(b + (255 - b) * t);
    }

    /**
     * current is the selected chapter id, or null. It marks the selected row and decides world
     * mode.
     */
    void refresh(QuestBook book, String bookId, @Nullable String current) {
        // Re-read on every rebuild so the unread dots follow the latest settings.
        seen = ClientSettings.seen();
        list.clearAllScrollViewChildren();
        List<Section> sections = sections(book, bookId);
        if (sections.isEmpty()) list.addScrollViewChild(empty);
        for (Section section : sections) {
            if (section.group.isEmpty()) {
                row(book, section.chapters.getFirst(), current, false);
                continue;
            }
            // Collapse state is stored per book and group name.
            boolean open = !ClientSettings.collapsed(bookId, section.group);
            group(book, bookId, section, open, current);
            // Member rows of a collapsed group are skipped entirely, not hidden.
            if (open) section.chapters.forEach(chapter -> row(book, chapter, current, true));
        }

        // Adding lives in two places: the tree, or inside one world.
        Chapter shown = current == null ? null : book.chapters().get(current);
        // With no chapter selected, an empty style goes into the layout lookup.
        String style = shown == null ? "" : shown.style();
        // World mode needs the editor to be allowed but not active, and the selected chapter's
        // resolved layout, falling back to the book's style, to be WORLD. While editing, world
        // stays null and the button adds a chapter.
        world = ClientEditor.allowed() && !ClientEditor.active()
                && QuestStyles.style("", style, book.book(bookId).style()).layout() == QuestStyles.Layout.WORLD
                ? style : null;
        newChapter.setDisplay(ClientEditor.active() || world != null);
        newChapter.setText(Component.translatable(world == null
                ? "embersquesting.ui.new_chapter" : "embersquesting.ui.new_world"));
        // The inbox label carries the number of entries InboxDialog.unclaimed reports for the
        // book.
        inbox.setText(Component.translatable("embersquesting.ui.inbox", InboxDialog.unclaimed(book).size()));
    }

    /** A collapsible group header: chevron, name, and finished/total across its chapters. */
    private void group(QuestBook book, String bookId, Section section, boolean open, @Nullable String current) {
        // Null when the group is used by chapters but not defined in the book, so the header falls
        // back to no icon and a humanized name.
        Book.Group group = book.book(bookId).groups().get(section.group);
        // Sums each member chapter's count. For example, 2/3 and 1/1 give 3/4, and the header is
        // marked done only when every counted quest is done.
        Count total = section.chapters.stream().map(chapter -> count(book, chapter.id())).reduce(Count.NONE, Count::plus);

        Button button = new Button();
        IGuiTexture icon = group == null ? IGuiTexture.EMPTY : QuestNode.texture(group.icon());
        // Compared by identity against the EMPTY constant, which QuestNode.texture returns when
        // there is no icon.
        if (icon != IGuiTexture.EMPTY) button.addPreIcon(icon);
        Component title = group == null || group.title().isEmpty()
                ? Component.literal(Names.humanize(section.group))
                : readable(Description.legacy(group.title()));
        button.setText(title);

        Label chevron = new Label();
        // Inserted at index 0 so the chevron sits before the icon and title.
        chevron.setText(open ? "▼" : "▶", false);
        chevron.addClass("eq_group_chevron");
        button.addChildAt(chevron, 0);

        Label count = new Label();
        count.setText(total.text());
        count.addClass("eq_chapter_count");
        button.addChild(count);

        button.addClass("eq_chapter");
        button.addClass("eq_group");
        if (open) button.addClass("eq_group_open");
        if (total.finished()) button.addClass("eq_chapter_done");
        // While collapsed, the member rows are absent, so the header carries the sum of their
        // unread counts instead.
        if (!open) dot(button, section.chapters.stream()
                .mapToLong(chapter -> unread(quests(book, chapter.id()), seen)).sum(), "embersquesting.ui.group_new");

        Description.natural(button.text, title, button);
        ScreenParts.onClick(button, () -> {
            // Stores the header's open flag through ClientSettings.collapse, then rebuilds the
            // whole list so the header and its member rows match. The rebuild uses
            // ClientQuests.book() at click time, not the book captured here.
            ClientSettings.collapse(bookId, section.group, open);
            refresh(ClientQuests.book(), bookId, current);
        });
        list.addScrollViewChild(button);
    }

    /**
     * member marks a row shown under an open group header.
     */
    private void row(QuestBook book, Chapter chapter, @Nullable String current, boolean member) {
        List<Quest> quests = quests(book, chapter.id());
        // Same result as count(book, chapter.id()), but reuses the quest list fetched just above.
        Count total = count(book, ProgressLookup.of(ClientQuests.progress()), quests);
        boolean finished = total.finished();
        long waiting = unclaimed(quests);
        Component title = title(chapter);
        // Null when no chapter template is available; the code then builds a plain Button below.
        UIElement made = parts.make(TemplatePart.CHAPTER);
        if (made != null) {
            IGuiTexture icon = QuestNode.texture(chapter.icon());
            UIElement iconBox = ScreenParts.hook(made, "eq_chapter_icon");
            iconBox.style(style -> style.backgroundTexture(icon));
            iconBox.setDisplay(icon != IGuiTexture.EMPTY);
            Description.fit(ScreenParts.label(made, "eq_chapter_title"), title, made);
            // The template may omit its count label. Then neither the count nor the unclaimed mark
            // is shown.
            Label count = ScreenParts.optional(made, "eq_chapter_count");
            if (count != null) {
                count.setText(total.text());
                unclaimed(count, waiting);
            }
            // The check element stays in the template and is just shown or hidden.
            ScreenParts.hook(made, "eq_chapter_check").setDisplay(finished);
            if (finished) made.addClass("eq_chapter_done");
            // Returning here keeps the fallback Button from being built as well.
            add(made, chapter, current, member, unread(quests, seen));
            return;
        }

        Button button = new Button();
        IGuiTexture icon = QuestNode.texture(chapter.icon());
        if (icon != IGuiTexture.EMPTY) button.addPreIcon(icon);
        button.setText(title);

        Label count = new Label();
        count.setText(total.text());
        count.addClass("eq_chapter_count");
        unclaimed(count, waiting);
        button.addChild(count);
        if (finished) {
            // The fallback row gets a check element only when finished, unlike the template row,
            // which always has one.
            button.addChild(new UIElement().addClass("eq_chapter_check"));
            button.addClass("eq_chapter_done");
        }
        Description.fit(button.text, title, button);
        add(button, chapter, current, member, unread(quests, seen));
    }

    /**
     * Marks the count label and adds a tooltip with the number waiting, but only when at least one
     * reward is unclaimed.
     */
    private static void unclaimed(Label count, long waiting) {
        if (waiting <= 0) return;
        count.addClass("eq_chapter_unclaimed");
        count.style(style -> style.tooltips(
                Component.translatable("embersquesting.ui.chapter_unclaimed", waiting)));
    }

    /**
     * Shared finishing for template and fallback rows: classes, the unread dot, click handlers,
     * and adding the row to the list.
     */
    private void add(UIElement button, Chapter chapter, @Nullable String current, boolean member, long unread) {
        button.addClass("eq_chapter");
        if (member) {
            button.addClass("eq_group_member");
            // The guide ignores hit tests so clicks on it reach the row underneath.
            button.addChild(new UIElement().addClass("eq_group_guide").setAllowHitTest(false));
        }
        // equals on the chapter id, so a null current marks no row selected.
        if (chapter.id().equals(current)) button.addClass("eq_selected");
        dot(button, unread, "embersquesting.ui.chapter_new");
        // Shift with unread quests reads the chapter instead of selecting it.
        ScreenParts.onClick(button, () -> {
            // unread was fixed when the row was built, so a shift-click reads the chapter only if
            // it had unread quests at the last refresh.
            if (unread > 0 && KeyState.isShiftDown()) onRead.accept(chapter.id());
            else onSelect.accept(chapter.id());
        });
        // Right-click opens the editor's chapter menu, only while editing.
        button.addEventListener("mouseDown", event -> {
            if (event.button == 1 && ClientEditor.active())
                EditorMenus.chapter(button, event, chapter);
        });
        // Rows are appended in call order, so refresh's loop order is the order on screen.
        list.addScrollViewChild(button);
    }
}
