package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.introspect.RecipeConflicts;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Scans recipes in chunks and lists the groups whose inputs collide. */
public final class ConflictDialog {

    /** Recipes read per tick, so the scan is spread over several ticks. */
    private static final int CHUNK = 1200;

    /** Fixed height of each list row. */
    private static final int ROW_H = 14;

    /** Selector sentinel for "all namespaces": a null byte can never be a namespace. */
    private static final String ALL = "\0all";

    /** Above this many groups they start collapsed. */
    private static final int COLLAPSE_ABOVE = 6;

    /**
     * A flat row. A head is a conflict group (text is its type and size); a leaf is a recipe (text is the id,
     * badge its namespace) and clicking it closes the dialog and asks to open it in the browser.
     */
    private record Row(String text, String badge, String id, boolean head) {
    }

    /**
     * Recipe ids in scan order. cursor indexes the next one to read.
     */
    private final List<String> ids;
    private final Consumer<String> onJump;
    private final Label status = new Label();
    private final Selector<String> scopeSel = new Selector<>();
    private final VirtualScrollerView<Row> list = new VirtualScrollerView<>();
    private final RecipeConflicts scan = new RecipeConflicts();
    // Group keys (the first contending id) the user folded shut.
    private final Set<String> collapsed = new HashSet<>();
    /**
     * Stays empty until the last chunk is scanned.
     */
    private List<RecipeConflicts.Group> groups = List.of();
    /**
     * Reaching ids.size() marks the scan finished. Both tick() and onScopePicked() test this.
     */
    private int cursor;
    private String scope = ALL;
    private Dialog dialog;
    /**
     * Starts at -1 so the first positive viewport height always triggers a refresh.
     */
    private float lastViewportH = -1;

    private ConflictDialog(List<String> ids, Consumer<String> onJump) {
        this.ids = ids;
        this.onJump = onJump;
    }

    public static void show(UIElement host, List<String> ids, Consumer<String> onJump) {
        new ConflictDialog(ids, onJump).open(host);
    }

    private void open(UIElement host) {
        dialog = new Dialog();
        dialog.setTitle("Recipe conflicts");
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> l.width(340f));
        UIElement column = new UIElement().layout(l -> l.flex(1).widthPercent(100).flexDirection(FlexDirection.COLUMN).gapAll(4));
        UIElement scopeRow = new UIElement().layout(l -> l.flexDirection(FlexDirection.ROW)
                .alignItems(AlignItems.CENTER).widthPercent(100).gapAll(4));
        TextElement scopeLabel = new Label().setText("Scope");
        scopeLabel.addClass("muted");
        scopeLabel.textStyle(s -> s.adaptiveWidth(true));
        scopeSel.setCandidateUIProvider(UIElementProvider.text(s -> Component.literal(scopeName(s))));
        scopeSel.setCandidates(scopes());
        scopeSel.setValue(ALL, false);
        scopeSel.setOnValueChanged(this::onScopePicked);
        scopeSel.layout(l -> l.flexGrow(1));
        scopeRow.addChildren(scopeLabel, scopeSel);
        status.addClass("muted");
        status.textStyle(s -> s.textWrap(TextWrap.HIDE));
        status.layout(l -> l.widthPercent(100));
        status.setText("Scanning " + ids.size() + " recipes...", false);
        list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H).overscanPixels(ROW_H * 3f));
        list.setItemUIProvider(this::row);
        list.layout(l -> l.widthPercent(100).height(180f));
        list.addClass("list-inset");
        // Refresh the visible rows when the viewport is resized.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        // Scan one chunk of recipes each tick.
        list.addEventListener("tick", e -> tick());
        column.addChildren(scopeRow, status, list);
        dialog.addContent(column);
        dialog.addButton(new Button().setText("Close").setOnClick(e -> dialog.close()));
        dialog.show(host);
    }

    /** Namespaces present in the id list, behind an "all" entry. */
    private List<String> scopes() {
        TreeSet<String> namespaces = new TreeSet<>();
        for (String id : ids) {
            int c = id.indexOf(':');
            // Ids without a colon count as "minecraft". rows() and inScope() use the same rule, so
            // a scope always lists its own recipes.
            namespaces.add(c < 0 ? "minecraft" : id.substring(0, c));
        }
        List<String> out = new ArrayList<>();
        // The "all" entry stays first. The TreeSet keeps the namespaces sorted and free of
        // duplicates.
        out.add(ALL);
        out.addAll(namespaces);
        return out;
    }

    private void onScopePicked(String v) {
        if (v == null) {
            return;
        }
        scope = v;
        // Mid-scan the scope is applied once the scan finishes, so only a finished scan is re-shown.
        if (cursor >= ids.size()) {
            showGroups();
        }
    }

    private void tick() {
        if (cursor >= ids.size()) {
            // Scan finished; nothing left to do.
            return;
        }
        // At most CHUNK ids are read per tick. For example, 3000 ids take three ticks: 1200, 1200,
        // then 600.
        int end = Math.min(ids.size(), cursor + CHUNK);
        while (cursor < end) {
            String id = ids.get(cursor++);
            JsonElement json = GameState.recipeJsonElement(id);
            // Recipes whose JSON is missing or not an object are left out of the scan. A missing
            // or non-primitive type is passed as "".
            if (json != null && json.isJsonObject()) {
                JsonObject o = json.getAsJsonObject();
                JsonElement type = o.get("type");
                scan.add(id, type != null && type.isJsonPrimitive() ? type.getAsString() : "", o);
            }
        }
        if (cursor >= ids.size()) {
            // Groups are computed only once, after the last chunk. The early return above stops
            // this block from running twice, so the auto-collapse applies only once.
            groups = scan.groups();
            // Many groups: start them all collapsed.
            if (groups.size() > COLLAPSE_ABOVE) {
                for (RecipeConflicts.Group g : groups) {
                    collapsed.add(key(g));
                }
            }
            showGroups();
        } else {
            status.setText("Scanning " + cursor + " / " + ids.size() + "...", false);
        }
    }

    private void showGroups() {
        int shown = 0;
        // Only groups in the current scope are counted, so the status text matches the list.
        for (RecipeConflicts.Group g : groups) {
            if (inScope(g)) {
                shown++;
            }
        }
        // Muted when clean, warning color when conflicts were found.
        status.removeClasses("muted", "warn");
        status.addClass(shown == 0 ? "muted" : "warn");
        status.setText(shown == 0
                ? "No colliding inputs found in " + ids.size() + " recipes"
                : shown + " conflict groups, click one to expand or collapse", false);
        list.setItems(rows());
        // The rows are replaced wholesale, so the view restarts at the top.
        list.scrollToTop();
    }

    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (RecipeConflicts.Group g : groups) {
            if (!inScope(g)) {
                continue;
            }
            String key = key(g);
            boolean open = !collapsed.contains(key);
            // For a head row, id holds the group key rather than a recipe id; toggle() reads it
            // from there.
            rows.add(new Row((open ? "▾ " : "▸ ") + g.type() + "  x" + g.ids().size(), "", key, true));
            if (!open) {
                continue;
            }
            for (String id : g.ids()) {
                int c = id.indexOf(':');
                rows.add(new Row(id, c < 0 ? "minecraft" : id.substring(0, c), id, false));
            }
        }
        return List.copyOf(rows);
    }

    /** Fold or expand one group and rebuild the rows. */
    private void toggle(String key) {
        // remove() returns false when the key was absent, so this single branch flips the flag
        // either way.
        if (!collapsed.remove(key)) {
            collapsed.add(key);
        }
        // Unlike showGroups(), this does not scroll, so folding keeps the user's place.
        list.setItems(rows());
    }

    /** A group's identity for its collapsed flag: the first id in the group. */
    private static String key(RecipeConflicts.Group g) {
        // Assumes every group has at least one id.
        return g.ids().get(0);
    }

    private boolean inScope(RecipeConflicts.Group g) {
        if (scope.equals(ALL)) {
            return true;
        }
        for (String id : g.ids()) {
            int c = id.indexOf(':');
            // A group is in scope if any one of its recipes comes from the namespace. Its ids from
            // other namespaces are listed as well.
            if ((c < 0 ? "minecraft" : id.substring(0, c)).equals(scope)) {
                return true;
            }
        }
        return false;
    }

    private UIElement row(Row r) {
        UIElement el = new UIElement().layout(l -> l.flexDirection(FlexDirection.ROW).alignItems(AlignItems.CENTER)
                .widthPercent(100).height(ROW_H).gapAll(4).paddingLeft(r.head() ? 2 : 8));
        TextElement label = new Label().setText(r.text(), false);
        label.addClass(r.head() ? "accent" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1).flexShrink(1));
        el.addChild(label);
        if (r.head()) {
            el.addClass("id-row");
            // The tooltip reads the collapsed flag when the row element is built.
            el.style(s -> s.tooltips(Component.literal(collapsed.contains(r.id())
                    ? "Expand this group" : "Collapse this group").withStyle(ChatFormatting.GRAY)));
            el.addEventListener("mouseDown", ev -> {
                // Only the primary button (0) toggles the group.
                if (ev.button == 0) {
                    toggle(r.id());
                }
            });
            return el;
        }
        // The namespace gets its own column so ids line up down the list.
        TextElement badge = new Label().setText(r.badge(), false);
        badge.addClass("id-override");
        badge.textStyle(s -> s.textWrap(TextWrap.HIDE).adaptiveWidth(true));
        badge.layout(l -> l.flexShrink(0));
        el.addChild(badge);
        el.addClass("id-row");
        el.style(s -> s.tooltips(Component.literal("Open " + r.id() + " in the browser").withStyle(ChatFormatting.GRAY)));
        el.addEventListener("mouseDown", ev -> {
            if (ev.button != 0) {
                return;
            }
            // Close the dialog, then jump to the recipe.
            dialog.close();
            onJump.accept(r.id());
        });
        return el;
    }

    private static String scopeName(String v) {
        return v == null ? "" : v.equals(ALL) ? "All mods" : v;
    }

    /** Refresh the visible rows when the viewport height changes. */
    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Zero heights and repeated events with the same height are ignored, so the rows refresh
        // only on a real change.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
