package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Workspace;
import dev.pellatec.kubejsstudio.core.apply.ApplyPipeline;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.RecipeFilter;
import dev.pellatec.kubejsstudio.core.op.RecipeParse;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/**
 * The "Recipes" panel: a search + sort toolbar over a virtualized list of every loaded recipe, plus the ones
 * KubeJS Studio disabled or that failed to load. Selecting a row selects it; right-clicking copies its JSON.
 * Rows are styled by state: managed by KubeJS Studio, disabled or broken, or a special recipe that can only be
 * removed.
 */
public final class RecipeBrowser extends UIElement {

    public enum Sort {
        ID_ASC("A-Z"), ID_DESC("Z-A"), TYPE("Type"), MOD("Mod"), MODIFIED("Modified");

        final String label;

        Sort(String label) {
            this.label = label;
        }
    }

    /**
     * This is used both as the scroller's estimated height and as each row's fixed layout height.
     * In FIXED mode the two must agree, or rows drift from their computed positions.
     */
    private static final int ROW_H = 14;
    /**
     * The leading NUL character keeps these selector values from colliding with a real recipe type
     * path, since identifier paths cannot contain it.
     */
    private static final String ALL = "\0all";
    private static final String MANAGED = "\0managed";
    private final Consumer<String> onSelect;
    private final Consumer<String> onCopied;
    private final Consumer<String> onBulkQueued;
    private final Label headerLabel = new Label();
    private final TextField searchField = new TextField();
    private final Selector<String> typeSel = new Selector<>();
    private final Selector<Sort> sortSel = new Selector<>();
    private final VirtualScrollerView<Entry> list = new VirtualScrollerView<>();
    private final List<Entry> all = new ArrayList<>();
    private final List<Entry> filtered = new ArrayList<>();
    private String query = "";
    private String typeFilter = "";      // "" = all types, else an exact recipe type name
    private boolean onlyManaged;
    private Sort sort = Sort.ID_ASC;
    private String selectedId = "";
    private float lastViewportH = -1;
    /** Narrowing refilters work over the previous `filtered` (typed search almost always narrows). */
    private String prevQuery = "";
    private String prevTypeFilter = "";
    private boolean prevOnlyManaged;
    private List<Entry> prevFiltered = List.of();

    /** Deferred search: with large lists, filtering is applied ~80ms after the last keystroke
     *  instead of on every keystroke (the field itself updates instantly either way). */
    private boolean searchDirty;
    private long searchAt;
    private static final int DEBOUNCE_ENTRIES = 2000;
    private static final long DEBOUNCE_MS = 80L;

    public RecipeBrowser(Consumer<String> onSelect, Consumer<String> onCopied, Consumer<String> onBulkQueued) {
        this.onSelect = onSelect;
        this.onCopied = onCopied;
        this.onBulkQueued = onBulkQueued;
        addClass("panel");
        layout(l -> {
            l.flex(1f);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4f);
        });

        headerLabel.addClass("muted");
        headerLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        headerLabel.layout(l -> l.flexShrink(0));

        // Search box plus a "?" hint whose tooltip documents the accepted prefixes.
        searchField.textFieldStyle(s -> s.placeholder(Component.literal("search  @mod type: in: out:")));
        searchField.setTextResponder(this::onSearch);
        searchField.style(s -> s.tooltips("Search recipes (Ctrl+F)"));
        searchField.layout(l -> l.flexGrow(1f));
        TextElement guide = new Label().setText("?");
        guide.addClass("muted");
        guide.textStyle(s -> s.adaptiveWidth(true));
        guide.style(s -> s.tooltips(searchGuide().toArray(new Component[0])));
        UIElement searchRow = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4f);
        });
        searchRow.addChildren(searchField, guide);

        typeSel.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(typeName(v))));
        typeSel.setOnValueChanged(this::onTypePicked);
        typeSel.layout(l -> l.flexGrow(1f));

        sortSel.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(v == null ? "" : v.label)));
        sortSel.setCandidates(List.of(Sort.values()));
        sortSel.setValue(sort, false);
        sortSel.setOnValueChanged(s -> {
            sort = s;
            resort();
            prevQuery = ""; // new order – force a full pass
            refilter();
        });
        sortSel.layout(l -> l.width(84f).flexShrink(0));

        UIElement controls = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4f);
        });
        controls.addChildren(typeSel, sortSel);

        Button bulk = new Button().setText("Bulk").setOnClick(e -> openBulk());
        boolean kube = Workspace.INSTANCE.backendAvailable(Backend.KUBEJS);
        bulk.setActive(kube);
        bulk.style(s -> s.tooltips(kube ? "Remove many recipes at once with mod, type, output or id filters"
                : "Bulk removal needs KubeJS installed"));
        Button conflicts = new Button().setText("Conflicts").setOnClick(e -> openConflicts());
        conflicts.style(s -> s.tooltips("Find recipes of the same type that take the same inputs"));
        Button usages = new Button().setText("Usages").setOnClick(e -> openUsages());
        usages.style(s -> s.tooltips("List the recipes, tags and loot tables an item appears in"));
        UIElement tools = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.gapAll(4f);
        });
        // A flex basis of 0 with equal grow gives the three buttons equal widths regardless of
        // their label lengths.
        for (Button b : new Button[]{bulk, conflicts, usages}) b.layout(l -> l.flexGrow(1f).flexBasis(0f));
        tools.addChildren(bulk, conflicts, usages);

        list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED)
                                            .estimatedItemHeight((float) ROW_H)
                                            .overscanPixels(42));
        list.setItemUIProvider(item -> row((Entry) item));
        list.layout(l -> {
            l.flex(1f);
            l.widthPercent(100f);
        });
        list.addClass("list-inset");
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        list.addEventListener("tick", e -> tickSearch());

        addChildren(headerLabel, searchRow, controls, tools, list);
        refresh();
    }

    /** The id a list row is currently selected for, or "" when nothing is. */
    public String selected() {
        return selectedId;
    }

    /** Focuses the search field (Ctrl+F). */
    public void focusSearch() {
        searchField.focus();
    }

    /** Current search text. */
    public String search() {
        return searchField.getValue();
    }

    /** Sets the search text; goes through the normal filter path. */
    public void setSearch(String q) {
        searchField.setText(q);
    }

    /** Exact-id lookup + select — works even if filters hide the row. */
    public void selectEntry(String id) {
        // This is a linear scan over `all`. An unknown id leaves the selection unchanged and fires
        // no callback.
        for (Entry e : all) {
            if (e.id().equals(id)) {
                selectedId = id;
                onSelect.accept(id);
                list.refreshVisibleItems();
                return;
            }
        }
    }

    /** Opens the bulk-removal scope dialog over the current recipe set. */
    private void openBulk() {
        java.util.List<RecipeFilter.Target> targets = new java.util.ArrayList<>();
        // Removed entries are not loaded recipes, so they are left out of bulk targets.
        for (Entry e : all) {
            if (!e.removed()) targets.add(new RecipeFilter.Target(e.id(), e.typeId(), e.namespace(), e.resultId()));
        }
        BulkRemoveDialog.show(getModularUI().ui.rootElement, targets, onBulkQueued);
    }

    private void openConflicts() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Entry e : all) if (!e.removed()) ids.add(e.id());
        ConflictDialog.show(getModularUI().ui.rootElement, ids, this::jumpTo);
    }

    private void openUsages() {
        UsagesDialog.show(getModularUI().ui.rootElement, this::jumpTo);
    }

    private void jumpTo(String id) {
        // The search is set before selecting. Above the debounce size the list filters later, but
        // `selectEntry` scans `all` and does not wait for it.
        setSearch(id);
        selectEntry(id);
    }

    public void refresh() {
        all.clear();
        var server = GameState.server();
        // With no server, nothing is managed, no results resolve, and the missing-recipe pass
        // below is skipped.
        Set<String> managed = server == null ? Set.of() : ApplyPipeline.managedRecipeIds(server);
        ContextMap access = server == null ? null : SlotDisplayContext.fromLevel(server.overworld());
        Set<String> present = new HashSet<>();
        for (RecipeHolder<?> holder : GameState.recipes()) {
            Identifier type = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            String id = holder.id().identifier().toString();
            int c = id.indexOf(':');
            // An id without a colon is treated as being in the minecraft namespace.
            String ns = c < 0 ? "minecraft" : id.substring(0, c);
            present.add(id);
            all.add(new Entry(id, type == null ? "?" : type.getPath(),
                type == null ? "" : type.toString(),
                ns, resultId(holder, access), inputsOf(holder),
                managed.contains(id), isSpecial(holder), false, false));
        }
        // Managed or removed recipes missing from the loaded state: disabled by Studio, or failed to load.
        if (server != null) {
            Set<String> removed = ApplyPipeline.removedRecipeIds();
            // gone = (managed ∪ removed) − loaded ids. For example, managed {a, b} plus removed
            // {c}, with only a loaded, yields {b, c}.
            Set<String> gone = new HashSet<>(managed);
            gone.addAll(removed);
            gone.removeAll(present);
            for (String id : gone) {
                int c = id.indexOf(':');
                String ns = c < 0 ? "minecraft" : id.substring(0, c);
                // A stub header means removed on purpose; anything else here failed to load.
                String text = ApplyPipeline.recipeFileText(id);
                // Explicitly removed ids are shown as disabled. Managed ids that are absent from
                // the loaded set count as broken, unless their file text exists and parses as a
                // disable stub.
                boolean broken = !removed.contains(id) && (text == null || !RecipeParse.disableStub(text));
                // These stub entries carry empty typeId, result and inputs, so `in:` and `out:`
                // never match them. They are flagged managed and removed, which keeps them in the
                // Custom filter and sorts them first under Modified.
                all.add(new Entry(id, broken ? "invalid" : "disabled", "", ns, "", "", true, false, true, broken));
            }
        }
        resort();
        // `all` was just rebuilt, so `prevFiltered` holds entries from the old recipe set;
        // clearing `prevQuery` forces the next pass to scan `all`.
        prevQuery = "";
        rebuildTypeCandidates();
        refilter();
    }

    private void resort() {
        all.sort(comparator());
    }

    /** Defers heavy filtering on huge lists to {@link #tickSearch()}; the field itself updates instantly. */
    private void onSearch(String q) {
        query = q == null ? "" : q.toLowerCase(Locale.ROOT).trim();
        // Only lists over 2000 entries are debounced. Each keystroke moves `searchAt` forward, so
        // filtering waits for a pause in typing.
        if (all.size() > DEBOUNCE_ENTRIES) {
            searchDirty = true;
            searchAt = Util.getMillis();
        } else {
            refilter();
        }
    }

    private void tickSearch() {
        // This is checked on ticks, so the delay is at least 80 ms and ends at the first tick
        // after that.
        if (searchDirty && Util.getMillis() - searchAt >= DEBOUNCE_MS) {
            searchDirty = false;
            refilter();
        }
    }

    /** Maps the type selector's value onto the two (mutually exclusive) filters. */
    private void onTypePicked(String v) {
        // A null selection is ignored and leaves the filters as they are.
        if (v == null) return;
        if (v.equals(ALL)) {
            onlyManaged = false;
            typeFilter = "";
        } else if (v.equals(MANAGED)) {
            onlyManaged = true;
            typeFilter = "";
        } else {
            onlyManaged = false;
            typeFilter = v;
        }
        refilter();
    }

    /** Rebuilds the type selector from the distinct recipe types present. */
    private void rebuildTypeCandidates() {
        List<String> c = new ArrayList<>();
        c.add(ALL);
        c.add(MANAGED);
        c.addAll(distinctTypes());
        typeSel.setCandidates(c);
        // MANAGED and ALL are always candidates, so only a type filter can go missing here, for
        // example when the last recipe of that type disappears on refresh. The view then falls
        // back to All.
        String cur = onlyManaged ? MANAGED : (typeFilter.isEmpty() ? ALL : typeFilter);
        if (!c.contains(cur)) {
            cur = ALL;
            onlyManaged = false;
            typeFilter = "";
        }
        typeSel.setValue(cur, false);
    }

    /** Distinct recipe type names present in the recipe set (for the Type filter's value selector). */
    private List<String> distinctTypes() {
        Set<String> types = new TreeSet<>();
        // The TreeSet dedupes and sorts. It also picks up the "invalid" and "disabled"
        // pseudo-types given to missing recipes.
        for (Entry e : all) types.add(e.type());
        return new ArrayList<>(types);
    }

    private void refilter() {
        // Incremental fast path: when the query only grew (the common typing case), the new matches are
        // a subset of the previous ones, so re-test those instead of rescanning every recipe. A newly typed
        // ':' may turn a plain term into an operator, which is not a narrowing, so it forces a full pass.
        boolean narrow = !prevQuery.isEmpty() && query.startsWith(prevQuery)
            && query.indexOf(':', prevQuery.length()) < 0
            && typeFilter.equals(prevTypeFilter) && onlyManaged == prevOnlyManaged;
        // The narrowing pass starts from the previous matches only when the type and managed
        // filters are unchanged, so the earlier result is a superset of the new one.
        List<Entry> source = narrow ? prevFiltered : all;
        filtered.clear();
        for (Entry e : source) {
            if (onlyManaged && !e.managed()) continue;
            if (!typeFilter.isEmpty() && !e.type().equals(typeFilter)) continue;
            if (!matches(e)) continue;
            filtered.add(e);
        }
        // Recorded so the next call can decide whether it narrows this result; any path that
        // changes `all` or its order must reset `prevQuery` to "", because an empty previous query
        // always fails the narrowing check.
        prevQuery = query;
        prevTypeFilter = typeFilter;
        prevOnlyManaged = onlyManaged;
        // The copy is required, not defensive: on the next narrowing pass this list is iterated as
        // the source while `filtered` is cleared and refilled, so aliasing `filtered` here would
        // empty the source before it is read.
        prevFiltered = List.copyOf(filtered);
        // The scroller gets a snapshot, not the live `filtered` list.
        list.setItems(List.copyOf(filtered));
        // Every refilter, including a sort change, resets the scroll to the top.
        list.scrollToTop();
        headerLabel.setText("Recipes (" + filtered.size() + "/" + all.size() + ")");
    }

    /** Token AND-search: each whitespace-separated term has to match. Terms may start with @ (mod id),
     *  type:, in: (ingredient) or out: (result); plain terms match id, type or output. */
    private boolean matches(Entry e) {
        if (query.isEmpty()) return true;
        for (String tok : query.split("\\s+")) {
            if (tok.isEmpty()) continue;
            boolean ok;
            // Prefix operators match by substring, so "@mine" matches minecraft. A bare prefix
            // such as "type:" matches every entry, because contains("") is true.
            if (tok.startsWith("@")) ok = e.namespace().contains(tok.substring(1));
            else if (tok.startsWith("type:")) ok = e.type().contains(tok.substring(5));
            else if (tok.startsWith("in:")) ok = e.inputs().contains(tok.substring(3));
            else if (tok.startsWith("out:")) ok = e.resultId().contains(tok.substring(4));
            else ok = e.id().contains(tok) || e.type().contains(tok) || e.resultId().contains(tok);
            if (!ok) return false;
        }
        return true;
    }

    private Comparator<Entry> comparator() {
        return switch (sort) {
            case ID_ASC -> Comparator.comparing(Entry::id);
            case ID_DESC -> Comparator.<Entry, String>comparing(Entry::id).reversed();
            case TYPE -> Comparator.<Entry, String>comparing(Entry::type)
                .<String>thenComparing(Entry::id);
            case MOD -> Comparator.<Entry, String>comparing(Entry::namespace)
                .<String>thenComparing(Entry::id);
            // Sorting on !managed puts false first, so managed and disabled entries lead, each
            // group ordered by id.
            case MODIFIED -> Comparator.<Entry, Boolean>comparing(e -> !e.managed())
                .<String>thenComparing(Entry::id);
        };
    }

    private UIElement row(Entry e) {
        boolean sel = e.id().equals(selectedId);
        UIElement r = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100f);
            l.height((float) ROW_H);
            l.gapAll(4f);
            l.paddingLeft(2f);
        }).addClass("id-row");
        if (sel) r.addClass("id-row-sel");
        TextElement label = new Label().setText(e.broken() ? "! " + e.id() : e.id(), false);
        // Selection styling overrides the state styling. Removed and special rows share the
        // deletion style, and managed rows share the override style.
        label.addClass(sel ? "id-selected"
            : (e.removed() || e.special() ? "diff-del" : (e.managed() ? "id-override" : "muted")));
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> {
            l.flexGrow(1f);
            l.flexShrink(1f);
        });
        r.addChild(label);

        r.style(s -> s.tooltips(tooltipFor(e).toArray(new Component[0])));
        r.addEventListener("mouseDown", ev -> {
            // Right button (1) copies the JSON and left button (0) selects; other buttons do
            // nothing.
            if (ev.button == 1) {
                copyJson(e);
            } else if (ev.button == 0) {
                selectedId = e.id();
                onSelect.accept(e.id());
                list.refreshVisibleItems();
            }
        });
        return r;
    }

    private void copyJson(Entry e) {
        String json = GameState.recipeJsonById(e.id());
        // When no JSON is found for the id, nothing is copied and `onCopied` is not called.
        if (json != null) {
            Minecraft.getInstance().keyboardHandler.setClipboard(json);
            onCopied.accept(e.id());
        }
    }

    private static List<Component> tooltipFor(Entry e) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(e.id()));
        lines.add(Component.literal("Type: " + e.type()).withStyle(ChatFormatting.GRAY));
        if (!e.resultId().isEmpty()) {
            lines.add(Component.literal("Output: " + e.resultId()).withStyle(ChatFormatting.DARK_GRAY));
        }
        if (e.special()) {
            lines.add(Component.literal("Special recipe - can only be removed").withStyle(ChatFormatting.RED));
        }
        if (e.broken()) {
            lines.add(Component.literal("Did not load - select it to see and fix the source")
                .withStyle(ChatFormatting.RED));
            lines.add(Component.literal("Reset restores the original recipe").withStyle(ChatFormatting.GRAY));
        } else if (e.removed()) {
            lines.add(Component.literal("Disabled by KubeJS Studio - select and Reset to restore")
                .withStyle(ChatFormatting.RED));
        } else if (e.managed()) {
            lines.add(Component.literal("Custom / overridden by KubeJS Studio").withStyle(ChatFormatting.GREEN));
        }
        // The copy hint is left off removed entries.
        if (!e.removed()) {
            lines.add(Component.literal("Right-click: copy recipe JSON").withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    /** The search prefixes, shown in the hover tooltip of the "?" hint. */
    private static List<Component> searchGuide() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Recipe search").withStyle(ChatFormatting.YELLOW));
        lines.add(op("text", "match id, type or output"));
        lines.add(op("@mod", "by namespace, e.g. @create"));
        lines.add(op("type:", "by recipe type, e.g. type:smelting"));
        lines.add(op("in:", "by ingredient, e.g. in:iron_ingot"));
        lines.add(op("out:", "by result, e.g. out:diamond"));
        lines.add(Component.literal("Terms combine with spaces; all must match").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static Component op(String key, String desc) {
        return Component.literal(key).withStyle(ChatFormatting.AQUA)
            .append(Component.literal("  " + desc).withStyle(ChatFormatting.GRAY));
    }

    /** Pretty label for a selector candidate (the sentinels map to readable names, real types as-is). */
    private static String typeName(String v) {
        if (v == null) return "";
        return switch (v) {
            case ALL -> "All types";
            case MANAGED -> "Custom / overridden";
            default -> v;
        };
    }

    /** A "special" recipe (crafting_special_* or the decorated pot) that can only be removed. */
    private static boolean isSpecial(RecipeHolder<?> holder) {
        Identifier ser = BuiltInRegistries.RECIPE_SERIALIZER.getKey(holder.value().getSerializer());
        if (ser == null) return false;
        String p = ser.getPath();
        return p.startsWith("crafting_special_") || p.equals("crafting_decorated_pot");
    }

    /** Lowercased space-separated item ids the recipe consumes — feeds the in: search operator. */
    private static String inputsOf(RecipeHolder<?> holder) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Ingredient ing :
                holder.value().placementInfo().ingredients()) {
                if (ing == null) continue;
                ing.items().forEach(h -> sb.append(BuiltInRegistries.ITEM.getKey(h.value())).append(' '));
                // The check runs after an ingredient is appended, so the string can exceed 4000
                // characters by one ingredient's items. Items past the cut cannot be found with
                // `in:`.
                if (sb.length() > 4000) break; // large ingredients — enough to match
            }
            // Lowercased because the query is lowercased before matching.
            return sb.toString().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    /** Best-effort result item id for a recipe (first non-empty display output), "" when it can't be resolved. */
    private static String resultId(RecipeHolder<?> holder, ContextMap access) {
        // With no server there is no display context, so every result is "" and `out:` matches
        // nothing.
        if (access == null) return "";
        try {
            for (RecipeDisplay display : holder.value().display()) {
                ItemStack out = display.result().resolveForFirstStack(access);
                if (!out.isEmpty()) {
                    // Only the first non-empty display output counts; other outputs are not
                    // searchable.
                    return BuiltInRegistries.ITEM.getKey(out.getItem()).toString();
                }
            }
        } catch (Exception ignored) {
            // A missing result just disables the out: operator for this recipe.
        }
        return "";
    }

    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Refreshing only on a positive, changed height avoids rebuilding rows on every layout
        // event. The initial -1 guarantees the first real height triggers a refresh.
        if (h > 0f && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }

    private record Entry(String id, String type, String typeId, String namespace, String resultId, String inputs,
        boolean managed, boolean special, boolean removed, boolean broken) {
    }
}
