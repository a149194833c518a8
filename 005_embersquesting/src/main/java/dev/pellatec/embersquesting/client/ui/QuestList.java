package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The compact quest list. Every row comes from the {@link TemplatePart#LIST_ROW} template part
 * (see {@link ScreenParts}) when one is available, and is built here otherwise.
 */
final class QuestList {
    /** Row status styling, in {@link QuestState} ordinal order, plus the unreadable case. */
    private static final String[] STATES = {
            "eq_locked", "eq_available", "eq_in_progress", "eq_failed", "eq_completed", "eq_claimed",
            "eq_unknown"
    };

    /** Log status styling, one class per {@link LogFilter} status. */
    private static final String[] LOG_STATES = LogFilter.STATUSES.stream()
            .map(key -> "eq_log_status_" + key)
            .toArray(String[]::new);

    private final UIElement items;
    private final Consumer<String> onSelect;
    private final ScreenParts parts;
    /** quest id to row, in insertion (y then x) order. */
    private final Map<String, Row> rows = new LinkedHashMap<>();
    /** The single shared "no matching quests" line, appended at the end of each non-empty build. */
    private final Label none = new Label();

    private record Row(Quest quest, UIElement element, UIElement icon, Label title, Label status,
            @Nullable UIElement divider) {
    }

    QuestList(UIElement items, ScreenParts parts, Consumer<String> onSelect) {
        this.items = items;
        this.parts = parts;
        this.onSelect = onSelect;
        none.setText(Component.translatable("embersquesting.ui.log.none"));
        none.addClass("eq_list_empty");
    }

    /** Quests sorted by (y, x), the screen's order. */
    static List<Quest> ordered(List<Quest> quests) {
        // The sort is stable, so quests that share both y and x keep their input order.
        return quests.stream().sorted(Comparator.comparingInt(Quest::y).thenComparingInt(Quest::x)).toList();
    }

    /** Builds a row per quest, in (y, x) order, with dividers between them. */
    void build(List<Quest> quests) {
        // Children and rows are cleared together. Otherwise update would keep styling rows that
        // are no longer on screen.
        items.clearAllChildren();
        rows.clear();
        if (quests.isEmpty()) {
            Label empty = new Label();
            empty.setText(Component.translatable("embersquesting.ui.empty_chapter"));
            items.addChild(empty.addClass("eq_list_empty"));
            return;
        }
        for (Quest quest : ordered(quests)) {
            @Nullable
            UIElement divider = rows.isEmpty() ? null : new UIElement().addClass("eq_list_divider");
            if (divider != null) {
                items.addChild(divider);
            }
            UIElement row = parts.make(TemplatePart.LIST_ROW);
            // Templates carry the full structure; without one, the same structure is built here.
            UIElement icon;
            Label title;
            Label status;
            if (row == null) {
                row = new UIElement().addClass("eq_list_row");
                icon = new UIElement().addClass("eq_list_icon");
                title = new Label();
                title.addClass("eq_list_title");
                status = new Label();
                status.addClass("eq_list_status");
                row.addChildren(icon, new UIElement().addClass("eq_list_text")
                        .addChildren(title, status));
            } else {
                icon = ScreenParts.hook(row, "eq_list_icon");
                title = ScreenParts.label(row, "eq_list_title");
                status = ScreenParts.optional(row, "eq_list_status");
                // This detached label gives update something to write to when the template has no
                // status part. Its text is never shown.
                if (status == null) {
                    status = new Label();
                }
            }
            ScreenParts.onClick(row, () -> onSelect.accept(quest.id()));
            items.addChild(row);
            rows.put(quest.id(), new Row(quest, row, icon, title, status, divider));
        }
        // This is added only on a non-empty build. The empty branch returns earlier, and the final
        // line of update also checks that rows exist.
        items.addChild(none);
    }

    /** Updates title text (overflow-fitted), icon, status styling, and visibility of the rows. */
    void update(Predicate<String> selected, @Nullable LogFilter filter) {
        boolean any = false;
        for (Row row : rows.values()) {
            QuestState state = ClientQuests.state(row.quest.id());
            boolean unknown = QuestNode.unknown(row.quest, state);
            // Without a filter every row is shown.
            boolean shown = filter == null
                    || filter.test(Description.legacy(row.quest.title()).getString(), state, unknown);
            row.element.setDisplay(shown);
            if (row.divider != null) {
                // Only a divider between two shown rows stays visible.
                if (shown && any) {
                    row.divider.removeClass("eq_off");
                } else {
                    row.divider.addClass("eq_off");
                }
            }
            // This is updated only after the divider check, so "any" means some earlier row is
            // shown. A divider sits above its own row.
            any |= shown;
            // Every state class, "eq_unknown" included, is cleared before one is added, so a row
            // never keeps its old styling. STATES must follow the QuestState ordinal order, with
            // "eq_unknown" after the last state.
            row.element.removeClasses(STATES);
            row.element.addClass(unknown ? "eq_unknown" : STATES[state.ordinal()]);
            // Optional styling is moot on a quest that cannot be read.
            if (row.quest.optional() && !unknown) {
                row.element.addClass("eq_optional");
            } else {
                row.element.removeClass("eq_optional");
            }
            if (selected.test(row.quest.id())) {
                row.element.addClass("eq_selected");
            } else {
                row.element.removeClass("eq_selected");
            }
            IGuiTexture texture = unknown ? IGuiTexture.EMPTY : QuestNode.texture(row.quest);
            row.icon.style(s -> s.backgroundTexture(texture));
            Description.fit(row.title,
                    unknown ? Component.translatable("embersquesting.ui.unknown") : Description.legacy(row.quest.title()),
                    row.element);

            // An unreadable quest always reads as locked, so its real progress is never shown.
            Component status = status(row.quest, unknown ? QuestState.LOCKED : state);
            if (row.quest.optional() && !unknown) {
                Component optional = Component.translatable("embersquesting.ui.optional");
                // An AVAILABLE quest has an empty status, so it shows only the optional word. For
                // example, IN_PROGRESS with 2 of 5 tasks done becomes the combined "2/5 tasks"
                // plus optional text.
                status = status.getString().isEmpty() ? optional :
                        Component.translatable("embersquesting.ui.list.optional", status, optional);
            }
            // The status line doubles as the log's status chip while a filter is active.
            row.status.removeClasses(LOG_STATES);
            String log = LogFilter.status(state, unknown);
            if (filter != null && log != null) {
                // A filter replaces the progress text, and any optional note is dropped with it.
                status = Component.translatable("embersquesting.ui.log.status." + log);
                row.status.addClass("eq_log_status_" + log);
            }
            row.status.setText(status);
            // An empty status is hidden, for example on an AVAILABLE quest that is not optional.
            row.status.setDisplay(!status.getString().isEmpty());
        }
        // Only filtered views show it, and only when no row matched.
        none.setDisplay(filter != null && !rows.isEmpty() && !any);
    }

    /** "N/M tasks" progress for in-progress quests; a short word for the rest. */
    private static Component status(Quest quest, QuestState state) {
        // This switch covers every QuestState. Adding a state needs a case here and an entry in
        // STATES.
        return switch (state) {
            case AVAILABLE -> Component.empty();
            case IN_PROGRESS -> Component.translatable("embersquesting.ui.list.tasks",
                    QuestNode.tasksDone(quest), quest.tasks().size());
            case COMPLETED -> Component.translatable("embersquesting.node.claimable");
            case CLAIMED -> Component.translatable("embersquesting.ui.list.completed");
            case LOCKED -> Component.translatable("embersquesting.node.locked");
            case FAILED -> Component.translatable("embersquesting.node.failed");
        };
    }
}
