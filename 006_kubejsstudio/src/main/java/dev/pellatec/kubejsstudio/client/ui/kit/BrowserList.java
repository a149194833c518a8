package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/** The browser pane's searchable, filterable, sortable entry list. */
public final class BrowserList extends UIElement {

    /** A browsable entry. {@code id} is unique; {@code namespace} drives {@code @mod} filtering;
     * {@code label} is the display name; {@code managed} marks entries that can be reset and sort
     * first in the Modified order; {@code icons} are shown in the row's item icon. */
    public record Entry(String id, String label, String namespace, List<ItemStack> icons, boolean managed) {
        public Entry(String id, String label, String namespace, ItemStack icon, boolean managed) {
            // An empty stack yields no icons, so the row gets the blank placeholder.
            this(id, label, namespace, icon.isEmpty() ? List.of() : List.of(icon), managed);
        }
    }

    /* An entry with its lowercased label, precomputed for searching. */
    private record Keyed(Entry entry, String labelLower) {}

    /* Height of one row, pxs. */
    static final int ROW_H = 14;

    enum Sort {
        ID_ASC("A-Z"),
        ID_DESC("Z-A"),
        MOD("Mod"),
        MODIFIED("Modified");

        final String label;

        Sort(String label) {
            this.label = label;
        }
    }

    private final Consumer<String> onSelect;
    private final Consumer<String> onResetRequest;

    private final VirtualScrollerView<Entry> list = new VirtualScrollerView<>();
    private final List<Keyed> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();

    private final TextField searchField = new TextField();
    private String query = "";

    private Sort sort = Sort.ID_ASC;
    private String selectedId = "";

    /* -1 = unmeasured. */
    private float lastViewportH = -1f;

    /* Narrowing search: last query and its matches, so typing extends the filter instead of
     * rescanning every entry per keystroke. */
    private String prevQuery = "";
    /**
     * This is only read when prevQuery is non-empty, so clearing prevQuery alone disables the
     * shortcut.
     */
    private List<Keyed> prevFiltered = List.of();

    /* Large-list debounce: past DEBOUNCE_ENTRIES, keystrokes only mark the search dirty and the
     * refilter waits for a short pause; smaller lists refilter synchronously. */
    private boolean searchDirty;
    private long searchAt;

    private static final int DEBOUNCE_ENTRIES = 2000;
    private static final long DEBOUNCE_MS = 80;

    public BrowserList(Consumer<String> onSelect, Consumer<String> onResetRequest) {
        this.onSelect = onSelect;
        this.onResetRequest = onResetRequest;
        layout(l -> {
            l.flex(1);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4);
        });

        searchField.textFieldStyle(s -> s.placeholder(Component.literal("search  @mod, name")));
        searchField.setTextResponder(this::onSearch);
        searchField
                .style(s -> s.tooltips(new String[] {"Search the list (Ctrl+F)"}))
                .layout(l -> l.flexGrow(1));

        Selector<Sort> sortSel = new Selector<>();
        sortSel.setCandidateUIProvider(UIElementProvider.text(s -> Component.literal(s == null ? "" : s.label)));
        sortSel.setCandidates(List.of(Sort.values()));
        // Selecting the sort option also clears the narrowing shortcut, because the cached matches
        // are kept in the previous sort order.
        sortSel.setValue(sort, false);
        sortSel.setOnValueChanged(s -> {
            sort = s;
            resort();
            prevQuery = ""; /* narrowing shortcut assumed the old order */
            refilter();
        });
        sortSel.layout(l -> l.width(90));

        UIElement controls = new UIElement();
        controls.layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(4);
        });
        controls.addChildren(searchField, sortSel);

        list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H)
                .overscanPixels(3f * ROW_H));
        list.setItemUIProvider(item -> row(item));
        list.layout(l -> {
            l.flex(1);
            l.widthPercent(100);
        });
        list.addClass("list-inset");
        /* Re-render the rows when the viewport's height changes. */
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        /* Runs the debounced search once the pause has passed. */
        list.addEventListener("tick", e -> tickSearch());

        addChildren(controls, list);
    }

    /** The currently selected id, or "" for none. */
    public String selected() {
        return selectedId;
    }

    /** Focus the search field so the next typed character goes in it. */
    public void focusSearch() {
        searchField.focus();
    }

    /** Current search text. */
    public String search() {
        return searchField.getValue();
    }

    public void setSearch(String q) {
        searchField.setText(q);
    }

    /** Select an entry by id from the host, instead of the user clicking a row. */
    public void selectEntry(String id) {
        for (Keyed k : all) {
            // An unknown id changes nothing and fires no callback.
            if (k.entry.id().equals(id)) {
                selectedId = id;
                onSelect.accept(id);
                list.refreshVisibleItems();
                /* Scrolling to it is left to the host. */
                return;
            }
        }
    }

    public void setEntries(List<Entry> entries) {
        all.clear();
        // Labels are lowercased once here rather than on every keystroke.
        for (Entry e : entries) all.add(new Keyed(e, e.label().toLowerCase(Locale.ROOT)));
        resort();
        prevQuery = ""; /* the new list changed under the prefix-scan shortcut */
        refilter();
    }

    private void resort() {
        // Ids are unique, so Mod and Modified break their ties by id and the order is total.
        all.sort(Comparator.comparing(Keyed::entry, comparator()));
    }

    /** Reset transient state; the sort order stays. */
    public void reset() {
        selectedId = "";
        query = "";
        prevQuery = "";
        // Dropping the dirty flag stops a pending debounced refilter from running after the reset.
        searchDirty = false;
        searchField.setText("");
    }

    private void onSearch(String q) {
        // Matching is case-insensitive on labels only. Ids and namespaces are compared against
        // this lowercased text as they are stored.
        query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        // Each keystroke moves searchAt forward, so the refilter runs only after 80 ms without
        // typing.
        if (all.size() > DEBOUNCE_ENTRIES) {
            searchDirty = true;
            searchAt = Util.getMillis();
        } else {
            refilter();
        }
    }

    /** Pause-driven refilter, called from the tick listener. */
    private void tickSearch() {
        if (searchDirty && Util.getMillis() - searchAt >= DEBOUNCE_MS) {
            searchDirty = false;
            refilter();
        }
    }

    private void refilter() {
        /* Narrowing (query extends the previous one)? Scan the previous match set — it suffices.
         * Else scan all entries. */
        boolean narrow = !prevQuery.isEmpty() && query.startsWith(prevQuery);
        List<Keyed> source = narrow ? prevFiltered : all;
        filtered.clear();
        List<Keyed> next = new ArrayList<>();
        for (Keyed k : source)
            if (matches(k)) {
                filtered.add(k.entry());
                next.add(k);
            }
        prevQuery = query;
        prevFiltered = next;
        // The copy is needed because filtered is cleared and reused on the next refilter.
        list.setItems(List.copyOf(filtered));
        // Every refilter, including a sort change, returns the view to the top.
        list.scrollToTop();
    }

    /** Space-separated tokens, all must match (substring): bare terms on ids and labels,
     * {@code @x} on namespaces. */
    private boolean matches(Keyed k) {
        if (query.isEmpty()) return true;
        Entry e = k.entry();
        // A query of only "@" has an empty namespace term, which matches every entry.
        for (String tok : query.split("\\s+")) {
            if (tok.isEmpty()) continue;
            boolean ok = tok.startsWith("@") ? e.namespace().contains(tok.substring(1)) : e.id().contains(tok) || k.labelLower().contains(tok);
            if (!ok) return false;
        }
        return true;
    }

    private Comparator<Entry> comparator() {
        return switch (sort) {
            case ID_ASC -> Comparator.comparing(Entry::id);
            case ID_DESC -> Comparator.comparing(Entry::id).reversed();
            case MOD -> Comparator.comparing(Entry::namespace).thenComparing(Entry::id);
            /* managed first, then A-Z */
            case MODIFIED -> Comparator.comparing((Entry e) -> !e.managed()).thenComparing(Entry::id);
        };
    }

    private UIElement row(Entry e) {
        // Selection styling is fixed when the row is built, so a selection change needs
        // refreshVisibleItems to rebuild the rows.
        boolean sel = e.id().equals(selectedId);

        UIElement r = new UIElement();
        r.layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(4);
            l.paddingLeft(2);
        });
        r.addClass("id-row");
        if (sel) r.addClass("id-row-sel");

        /* Entries with items get a 12px ItemStack icon, others an empty placeholder of the same
         * size so the labels line up. */
        UIElement icon = new UIElement();
        icon.layout(l -> {
            l.width(12);
            l.height(12);
            l.flexShrink(0);
        });
        if (!e.icons().isEmpty()) {
            icon.style(s -> s.backgroundTexture(new ItemStackTexture(e.icons().toArray(ItemStack[]::new))));
        } else {
            icon.addClass("member-icon-empty");
        }
        r.addChild(icon);

        TextElement label = new Label().setText(e.label(), false);
        label.addClass(sel ? "id-selected" : e.managed() ? "id-override" : "muted");
        /* Truncate instead of wrapping so a long label never breaks the fixed row height. */
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> {
            l.flexGrow(1);
            l.flexShrink(1); /* lets a long label shrink to fit the row */
        });
        r.addChild(label);

        /* Right-click requests a reset of managed entries; left-click selects. */
        r.addEventListener("mouseDown", ev -> {
            // Right-click on an unmanaged entry does nothing, and buttons other than left and
            // right are ignored.
            if (ev.button == 1) { /* right */
                if (e.managed()) onResetRequest.accept(e.id());
            } else if (ev.button == 0) {
                selectedId = e.id();
                onSelect.accept(e.id());
                /* Rebuild the visible rows so the selection styling follows the click. */
                list.refreshVisibleItems();
            }
        });
        return r;
    }

    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // The -1 start guarantees the first positive measurement triggers a refresh. Zero heights
        // and repeated heights are ignored.
        if (h > 0f && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
