/*
 * Builds a modal picker over one registry's entries, plus its tags when asked, and reports what
 * the user picked through callbacks. open loads every row into all, collects carried stacks for
 * item and block registries, builds the dialog, and runs a first refilter. Typing then refilters
 * at once, or for registries over DEBOUNCE_ENTRIES rows marks the search dirty so the list's tick
 * handler refilters later. List rows and inventory cells share the picked map, so a click on
 * either side redraws the other. Callbacks fire only when Done or a double-click runs
 * applySelection.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

/**
 * Registry entry picker — modal dialog, icon + name per row, token search. Registry-parametric
 * via {@link GameState}; the dialog size is persisted in {@link Prefs}.
 */
public final class EntryPicker {
    private static final int ROW_H = 16;
    /**
     * labelLower is the label lowercased once at load, so matches never lowercases per keystroke.
     * bareTag is the tag id without its first character, and is null for plain entries.
     */
    private record Row(String id, String label, String labelLower, String namespace, List<ItemStack> icons, boolean tag, String bareTag) {}

    private final String registry;
    private final boolean includeTags;
    private final Consumer<String> onPick;
    private final Consumer<String> onPickTag;
    private final VirtualScrollerView<Row> list = new VirtualScrollerView<>();
    private final List<Row> all = new ArrayList<>();
    private final List<Row> filtered = new ArrayList<>();
    private final List<ItemStack> carried = new ArrayList<>();
    /**
     * Maps an id to its non-tag row. putIfAbsent keeps the first row found for an id, and every id
     * in carried has an entry here.
     */
    private final Map<String, Row> carriedRows = new HashMap<>();
    private InventoryGrid inventory;
    private UIElement inventorySection;
    private String query = "";
    /**
     * Starts at -1 so the first positive viewport height always triggers a refresh in
     * onListLayout.
     */
    private float lastViewportH = -1f;
    /**
     * Set by the single-select show after construction and before open, so rows built during open
     * already see it.
     */
    private boolean single;
    private Dialog dialog;
    /** In single mode, the elements (list rows and carried cells) that show the pick's highlight. */
    private final List<UIElement> selectedEls = new ArrayList<>();

    /** Selected rows → members flag: plain click = id/tag, right-click a tag = expand to members. */
    private final Map<Row, Boolean> picked = new LinkedHashMap<>();

    /**
     * At or below this row count each keystroke refilters immediately. Above it, refiltering waits
     * until DEBOUNCE_MS has passed since the last keystroke.
     */
    private static final int DEBOUNCE_ENTRIES = 2000;
    private static final long DEBOUNCE_MS = 80;
    /**
     * Cache of the last query and its results, which refilter uses to narrow incrementally.
     */
    private String prevQuery = "";
    private List<Row> prevFiltered = List.of();
    private boolean searchDirty;
    private long searchAt;

    private EntryPicker(String registry, boolean includeTags, Consumer<String> onPick, Consumer<String> onPickTag) {
        // A null registry falls back to "item", and a null onPick becomes a no-op so
        // applySelection can call it unchecked. onPickTag may stay null; applySelection tests it.
        this.registry = registry == null ? "item" : registry;
        this.includeTags = includeTags;
        this.onPick = onPick == null ? id -> {} : onPick;
        this.onPickTag = onPickTag;
    }

    public static Dialog show(UIElement host, String registry, Consumer<String> onPick) {
        return show(host, registry, true, onPick);
    }

    public static Dialog show(UIElement host, String registry, boolean includeTags, Consumer<String> onPick) {
        return show(host, registry, includeTags, onPick, null);
    }

    /**
     * Single-select variant: selecting a row clears the previous selection (nothing is added
     * until the dialog closes via Done).
     */
    public static Dialog show(
            UIElement host, String registry, boolean includeTags, Consumer<String> onPick, boolean single) {
        // Passes no onPickTag, so tags picked as members in this variant always expand to member
        // ids.
        EntryPicker p = new EntryPicker(registry, includeTags, onPick, null);
        p.single = single;
        return p.open(host);
    }

    /**
     * onPickTag, when given, gets the bare tag id of a tag selected as members instead of the
     * expanded member ids.
     */
    public static Dialog show(
            UIElement host,
            String registry,
            boolean includeTags,
            Consumer<String> onPick,
            Consumer<String> onPickTag) {
        return new EntryPicker(registry, includeTags, onPick, onPickTag).open(host);
    }

    /**
     * load and loadCarried must run before the column is built, because the inventory section is
     * only added when carried is non-empty. The refilter near the end fills the list, because
     * nothing else does until the user types. Since inventory exists by then, that refilter also
     * sizes the carried section.
     */
    private Dialog open(UIElement host) {
        load();
        loadCarried();
        dialog = new Dialog();
        dialog.setTitle("Add entry");
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        UIElement column = new UIElement()
                .layout(l -> {
                    l.flex(1f);
                    l.widthPercent(100f);
                    l.flexDirection(FlexDirection.COLUMN);
                    l.gapAll(4f);
                });
        TextField search = new TextField();
        search.textFieldStyle(s -> s.placeholder(Component.literal("search  @mod, name, #tag")));
        search.setTextResponder(q -> {
            query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
            // Large registry: record the time and let tickSearch refilter. Each further keystroke
            // pushes searchAt forward.
            if (all.size() > DEBOUNCE_ENTRIES) {
                searchDirty = true;
                searchAt = Util.getMillis();
            } else {
                refilter();
            }
        });
        search.layout(l -> l.widthPercent(100f));
        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H)
                .overscanPixels(48f));
        list.setItemUIProvider(this::row);
        list.layout(l -> l.flex(1f).widthPercent(100f));
        list.addClass("list-inset");
        // Fixed-height virtual rows need a refresh when the viewport height changes, or the
        // visible range is not recomputed.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        list.addEventListener("tick", e -> tickSearch());
        column.addChild(search);
        if (!carried.isEmpty()) column.addChild(inventorySection());
        column.addChild(list);
        dialog.addContent(column);
        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText("Done").setOnClick(e -> {
                    applySelection();
                    dialog.close();
                })
                .addClass("primary-button"));
        // The resizer starts from the sizes saved in Prefs. Each reported width/height pair is
        // written back and saved right away.
        DialogResizer.attach(
                dialog,
                240,
                200,
                320,
                Math.round(StudioUi.viewHeight() * 0.7f),
                Prefs.pickerW,
                Prefs.pickerH,
                wh -> {
                    Prefs.pickerW = wh[0];
                    Prefs.pickerH = wh[1];
                    Prefs.save();
                });
        refilter();
        dialog.show(host);
        return dialog;
    }

    private void load() {
        for (var e : GameState.entries(registry)) {
            // Entries with an empty icon stack show their raw id as the label and get no icon.
            String label = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            List<ItemStack> icons = e.icon().isEmpty() ? List.of() : List.of(e.icon());
            all.add(new Row(e.id(), label, label.toLowerCase(Locale.ROOT), namespaceOf(e.id()), icons, false, null));
        }
        if (includeTags) {
            for (var t : GameState.tagOptions(registry)) {
                // Drops the first character of the tag id, so namespaceOf sees an id like
                // "minecraft:logs" for "#minecraft:logs" and "@minecraft" matches the tag.
                String bare = t.id().substring(1);
                all.add(new Row(t.id(), t.id(), t.id().toLowerCase(Locale.ROOT), namespaceOf(bare), t.icons(), true, bare));
            }
        }
    }

    /**
     * Carried stacks whose ids are in the registry become a section above the list. They are not
     * separate rows: each cell toggles the matching id row, and the section hides when the
     * filter leaves nothing to show.
     */
    private void loadCarried() {
        // Only item and block registries get the inventory section; for any other registry carried
        // stays empty.
        if (!registry.equals("item") && !registry.equals("block")) return;
        List<ItemStack> stacks = InventoryGrid.stacks();
        if (stacks.isEmpty()) return;
        Set<String> ids = new HashSet<>();
        for (ItemStack stack : stacks) ids.add(GameState.idOf(stack));
        for (Row r : all) if (!r.tag && ids.contains(r.id)) carriedRows.putIfAbsent(r.id, r);
        // Stacks are kept in inventory order. Several stacks with the same id each get a cell, and
        // all of them toggle the same row.
        for (ItemStack stack : stacks) if (carriedRows.containsKey(GameState.idOf(stack))) carried.add(stack);
    }

    private UIElement inventorySection() {
        TextElement header = new Label().setText("Inventory", false);
        header.addClass("muted");
        header.textStyle(s -> s.textWrap(TextWrap.HIDE));
        header.layout(l -> l.widthPercent(100f));
        inventory = new InventoryGrid(this::bindCarried);
        inventorySection = new UIElement().layout(l -> {
                    l.flexDirection(FlexDirection.COLUMN);
                    l.widthPercent(100f);
                    l.flexShrink(0f);
                    l.gapAll(2f);
                });
        inventorySection.addChildren(header, inventory);
        return inventorySection;
    }

    private void bindCarried(ItemStack stack, UIElement cell) {
        // Never null, because carried only holds stacks whose id is a key of carriedRows.
        Row r = carriedRows.get(GameState.idOf(stack));
        if (picked.containsKey(r)) {
            cell.addClass("id-row-sel");
            if (single) selectedEls.add(cell);
        }
        cell.addEventListener("mouseDown", ev -> {
            if (ev.button == 0) {
                toggle(r, cell, false);
                // Redraws the visible list rows so the matching id row shows or drops its
                // highlight as well.
                list.refreshVisibleItems();
            }
        });
        cell.addEventListener("doubleClick", ev -> {
            if (ev.button == 0) pickNow(r);
        });
    }

    private void refreshCarried() {
        List<ItemStack> shown = new ArrayList<>();
        // Uses the same matches as the list, so the section hides when the query excludes every
        // carried id.
        for (ItemStack stack : carried) if (matches(carriedRows.get(GameState.idOf(stack)))) shown.add(stack);
        inventory.show(shown);
        inventorySection.setDisplay(!shown.isEmpty());
    }

    private static String namespaceOf(String id) {
        int c = id.indexOf(':');
        // An id without a colon counts as "minecraft", e.g. "stone" → "minecraft".
        return c < 0 ? "minecraft" : id.substring(0, c);
    }

    /** Debounced refilter for big registries so typing stays responsive. */
    private void tickSearch() {
        // Waits until 80 ms have passed since the last keystroke; an already-applied search is not
        // refiltered again.
        if (!searchDirty || Util.getMillis() - searchAt < DEBOUNCE_MS) return;
        searchDirty = false;
        refilter();
    }

    private void refilter() {
        // incremental: a query that extends the previous one only needs to filter last results
        boolean narrow = !prevQuery.isEmpty() && query.startsWith(prevQuery);
        List<Row> source = narrow ? prevFiltered : all;
        filtered.clear();
        for (Row r : source) if (matches(r)) filtered.add(r);
        prevQuery = query;
        // Copies are taken so the later filtered.clear() changes neither the cache nor the list's
        // items.
        prevFiltered = List.copyOf(filtered);
        list.setItems(List.copyOf(filtered));
        list.scrollToTop();
        if (inventory != null) refreshCarried();
    }

    /** Whitespace-separated tokens, all must match: @mod narrows to namespace, text matches id/name. */
    private boolean matches(Row r) {
        if (query.isEmpty()) return true;
        // Tokens are tested independently and all must pass. "@create gear" needs a namespace
        // containing "create" and an id or lowercased label containing "gear". A bare "@" matches
        // every namespace.
        for (String tok : query.split("\\s+")) {
            if (tok.isEmpty()) continue;
            boolean ok = tok.startsWith("@")
                    ? r.namespace.contains(tok.substring(1))
                    : r.id.contains(tok) || r.labelLower.contains(tok);
            if (!ok) return false;
        }
        return true;
    }

    /**
     * The virtual scroller calls this for rows as they scroll into view. Each call reads the
     * highlight from picked afresh, and in single mode records the new element so clearSelected
     * can reach it.
     */
    private UIElement row(Row r) {
        UIElement el = new UIElement()
                .layout(
                        l -> {
                            l.flexDirection(FlexDirection.ROW);
                            l.alignItems(AlignItems.CENTER);
                            l.widthPercent(100f);
                            l.height(ROW_H);
                            l.gapAll(4f);
                            l.paddingLeft(2f);
                        })
                .addClass("id-row");
        if (!r.icons.isEmpty()) {
            UIElement icon = new UIElement()
                    .layout(l -> {
                        l.width(14f);
                        l.height(14f);
                        l.flexShrink(0f);
                    })
                    .style(s -> s.backgroundTexture(new ItemStackTexture(r.icons.toArray(ItemStack[]::new))));
            el.addChild(icon);
        }
        TextElement label = new Label().setText(r.label, false);
        label.addClass(r.tag ? "accent" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1f).flexShrink(1f));
        el.addChild(label);
        if (picked.containsKey(r)) {
            el.addClass("id-row-sel");
            if (single) selectedEls.add(el);
        }
        if (r.tag) el.style(s -> s.tooltips(new String[] {"right-click: select as all members"}));
        el.addEventListener("mouseDown", ev -> {
            // Left click toggles the row as an id. Right click only acts on tags and toggles them
            // as members. refreshCarried then updates the cell highlights.
            if (ev.button == 0 || (ev.button == 1 && r.tag)) {
                toggle(r, el, ev.button == 1);
                if (inventory != null) refreshCarried();
            }
        });
        el.addEventListener("doubleClick", ev -> {
            if (ev.button == 0) pickNow(r);
        });
        return el;
    }

    /** Same click again toggles the row off (nothing is added until Done). */
    private void toggle(Row r, UIElement el, boolean members) {
        // Removing first handles both cases. Clicking the same row in the same mode deselects it.
        // A tag picked as an id and then right-clicked falls through and is re-added with members
        // set.
        Boolean prev = picked.remove(r);
        if (prev != null && prev == members) {
            el.removeClass("id-row-sel");
            if (single) clearSelected();
            return;
        }
        if (single) {
            // Single mode drops every other pick and highlight before recording this one.
            clearSelected();
            picked.clear();
            selectedEls.add(el);
        }
        picked.put(r, members);
        el.addClass("id-row-sel");
    }

    private void clearSelected() {
        for (UIElement e : selectedEls) e.removeClass("id-row-sel");
        selectedEls.clear();
    }

    /** Double-click commits just this row and closes the dialog. */
    private void pickNow(Row r) {
        // Replaces any selection with this row as a plain id, so a double-clicked tag is passed on
        // as the tag id rather than expanded.
        picked.clear();
        picked.put(r, false);
        applySelection();
        dialog.close();
    }

    /** Hands the picks to the callbacks; tags picked as members go to onPickTag or expand to member ids. */
    private void applySelection() {
        // picked is a LinkedHashMap, so the callbacks run in the order the rows were selected.
        for (var e : picked.entrySet()) {
            Row r = e.getKey();
            if (e.getValue()) {
                if (onPickTag != null) onPickTag.accept(r.bareTag);
                else
                    for (String member : GameState.tagMemberIds(registry, r.bareTag)) onPick.accept(member);
            } else onPick.accept(r.id);
        }
        // Cleared so a later Done cannot deliver the same picks twice.
        picked.clear();
    }

    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Zero heights and repeats of the last seen height are ignored, which avoids refreshing on
        // every layout pass.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
