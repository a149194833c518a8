/*
 * Shows a layer listing quests the author can check, filtered by a chapter selector and search
 * text, and passes the checked ids, in the order they were checked, to onAdd on confirm. Filter
 * and search changes only set the dirty flag, and a tick listener rebuilds the list on the next
 * tick. Rows are built from ids by the virtual scroller, while the check state lives in the
 * checked set, so it outlasts rebuilds and filter changes. Ids equal to self or in exclude are
 * never listed.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A layer for picking one or more quests, filtered by chapter and search
 * text; the checked quests are handed to the callback on confirm.
 */
public class QuestPicker extends Layer {
    /**
     * Caps the filtered listing; an exact id match is added before it, so the list can hold LIMIT
     * + 1 ids.
     */
    private static final int LIMIT = 500;

    private final String self;
    /**
     * Ids kept out of the listing, together with self.
     */
    private final Set<String> exclude;
    /** Selected quest ids, preserved across search and chapter filtering. */
    private final Set<String> checked = new LinkedHashSet<>();
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
    private final Button add;
    private final Label status = new Label();
    private final Label total = new Label();
    private final Label empty = new Label();
    /** The chapter filter; empty means every chapter. */
    private String chapter = "";
    private boolean dirty;

    public QuestPicker(String list, String self, Set<String> exclude,
                        Consumer<List<String>> onAdd, @Nullable Runnable pickOnMap) {
        // An empty list name gives the plain select title; otherwise the name picks the key, for
        // example "x" uses embersquesting.editor.deps.x inside the add_to title.
        super("eq_layer_centered", list.isEmpty()
                ? Component.translatable("embersquesting.editor.select_ref.quest")
                : Component.translatable("embersquesting.editor.add_to",
                Component.translatable("embersquesting.editor.deps." + list)));
        this.self = self;
        this.exclude = exclude;
        var chapters = ClientQuests.book().chapters();
        var filter = new java.util.ArrayList<String>();
        // The empty entry, selected by default, means no chapter filter; real chapters follow,
        // sorted by order and then id.
        filter.add("");
        chapters.values().stream()
                .sorted(java.util.Comparator.<Chapter>comparingInt(Chapter::order)
                        .thenComparing(Chapter::id))
                .forEach(c -> filter.add(c.id()));
        // candidates show chapter titles; the empty entry reads "All chapters"
        var selector = new Selector<String>();
        selector.setCandidates(filter);
        selector.setCandidateUIProvider(UIElementProvider.text(c -> c == null || c.isEmpty()
                ? Component.translatable("embersquesting.editor.all_chapters")
                : Description.legacy(chapters.get(c).title())));
        selector.setSelected("", false);
        selector.setOnValueChanged(c -> {
            chapter = c;
            dirty = true;
        });
        // Typing in the search bar only marks the list dirty; the rebuild happens on the next
        // tick.
        var bar = RefPicker.bar(search, () -> dirty = true);
        selector.layout(l -> l.width(140));
        bar.addChildren(
                JsonForm.label(Component.translatable("embersquesting.editor.field.chapter")),
                selector, RefPicker.counter(this.total));
        body.addChildren(bar,
                RefPicker.header(true, "embersquesting.editor.column.quest",
                        "embersquesting.editor.field.chapter", "embersquesting.editor.field.id"),
                RefPicker.results(RefPicker.list(this.list, id -> row(id)), this.empty,
                        "embersquesting.editor.empty.quests"));
        status.layout(l -> l.flexGrow(1));
        footer.addChildren(JsonForm.button("embersquesting.editor.cancel", this::pop), status);
        if (pickOnMap != null) {
            footer.addChild(JsonForm.button("embersquesting.editor.pick_on_map", () -> {
                pop();
                pickOnMap.run();
            }));
        }
        // the confirm button; its label tracks the number of checked quests
        add = primary("embersquesting.editor.add_quests", () -> {
            pop();
            onAdd.accept(List.copyOf(checked));
        });
        footer.addChild(add);
        size(560);
        this.list.layout(l -> l.height(room(200, 130)));
        // count runs only after add is assigned, since it sets the button's text and state.
        count();
        rebuild();
        // However many changes happen between ticks, this causes at most one rebuild per tick.
        addEventListener("tick", e -> {
            if (dirty) {
                rebuild();
            }
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        var dialog = super.show(ui);
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        pop();
    }

    public void search(String text) {
        // The search text is set and the list is marked dirty here instead of relying on the
        // field's own change handling.
        search.setText(text, false);
        dirty = true;
    }

    private void rebuild() {
        // Cleared first, so a row that sets dirty while the list is filled schedules another
        // rebuild.
        dirty = false;
        var book = ClientQuests.book();
        var typed = search.getText().trim();
        String needle = typed.toLowerCase(java.util.Locale.ROOT);
        // a direct id match always ranks first, so chapter order can
        // never bury a quest the author typed exactly; an excluded exact
        // id is ignored and the listing below already filters it
        String exact = typed.isEmpty() ? null : book.canonical(typed);
        var ids = new java.util.ArrayList<String>();
        if (exact != null && allowed(exact)) {
            ids.add(exact);
        }
        // Chapter id to sort order; quests whose chapter is missing here sort last through
        // Integer.MAX_VALUE.
        var order = book.chapters().values().stream()
                .collect(Collectors.toMap(Chapter::id, Chapter::order));
        // A quest matches when its raw id contains the lowercased needle or when the plain text of
        // its title, lowercased, does.
        book.quests().values().stream()
                .filter(q -> allowed(q.id()) && !q.id().equals(exact)
                        && (chapter.isEmpty() || q.chapter().equals(chapter))
                        && (needle.isEmpty() || q.id().contains(needle)
                        || Description.legacy(q.title()).getString().toLowerCase(java.util.Locale.ROOT)
                        .contains(needle)))
                .sorted(java.util.Comparator.<Quest>comparingInt(
                                q -> order.getOrDefault(q.chapter(), Integer.MAX_VALUE))
                        .thenComparing(Quest::chapter)
                        .thenComparing(q -> q.title().toLowerCase(java.util.Locale.ROOT)))
                .limit(LIMIT)
                .forEach(q -> ids.add(q.id()));
        list.setItems(ids);
        total.setText(RefPicker.count("embersquesting.editor.count.quests", ids.size()));
        // Either the list or the empty label shows, never both.
        list.setDisplay(!ids.isEmpty());
        empty.setDisplay(ids.isEmpty());
    }

    private boolean allowed(String id) {
        return !id.equals(self) && !exclude.contains(id);
    }

    private UIElement row(String id) {
        var quest = ClientQuests.book().quests().get(id);
        if (quest == null) {
            // a quest removed since listing: schedule a refresh and show an empty row
            dirty = true;
            return new UIElement();
        }
        var owner = ClientQuests.book().chapters().get(quest.chapter());
        // each row carries a toggle; a click elsewhere on the row flips it too
        var toggle = new Toggle().noText();
        // The toggle starts from the checked set, so a row rebuilt after scrolling or filtering
        // shows its earlier state.
        toggle.setOn(checked.contains(id), false);
        var row = RefPicker.row(Refs.texture(RefField.Kind.QUEST, id),
                Description.legacy(quest.title()),
                owner == null ? Component.literal(quest.chapter()) : Description.legacy(owner.title()), id);
        row.addChildAt(toggle, 0);
        if (checked.contains(id)) {
            row.addClass("eq_selected");
        }
        // Each flip updates the checked set, the row highlight and the counters together.
        toggle.setOnToggleChanged(on -> {
            if (on) {
                checked.add(id);
                row.addClass("eq_selected");
            } else {
                checked.remove(id);
                row.removeClass("eq_selected");
            }
            count();
        });
        // clicks on the toggle itself are left to the toggle
        row.addEventListener("mouseClick", e -> {
            // Walks from the click target up to the row; if the toggle is on that path, the click
            // is left to the toggle so the row does not flip it a second time.
            for (var el = e.target; el != null && el != row; el = el.getParent()) {
                if (el == toggle) {
                    return;
                }
            }
            toggle.setOn(!toggle.isOn());
        });
        return row;
    }

    private void count() {
        // the add button shows how many quests are checked and is
        // disabled while none are
        add.setText(checked.isEmpty()
                ? Component.translatable("embersquesting.editor.add")
                : RefPicker.count("embersquesting.editor.add_quests", checked.size()));
        add.setActive(!checked.isEmpty());
        // The status label is blank while nothing is checked and shows the checked count
        // otherwise.
        status.setText(checked.isEmpty() ? Component.empty()
                : Component.translatable("embersquesting.editor.count.selected", checked.size()));
    }
}
