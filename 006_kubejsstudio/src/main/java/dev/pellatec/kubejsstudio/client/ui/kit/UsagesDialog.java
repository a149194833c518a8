/*
 * Builds a dialog that finds where a chosen item is used: in recipes matched by
 * ItemUsages.inRecipe, in the tags that contain it, and in loot tables whose item list includes
 * it. Opening shows the dialog and then the item picker. Each pick calls start, which takes
 * snapshots of the recipe and loot ids from GameState, fills the tag rows at once and resets a
 * shared cursor. The list's tick listener moves that cursor through the recipes first and then the
 * loot ids, in bounded chunks, and adds each match to a per-kind row list. When the cursor reaches
 * the combined total, showRows merges those lists under header rows into the virtual scroller, and
 * clicking a content row closes the dialog and jumps to its target.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonElement;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.kubejsstudio.client.ui.screen.LootUi;
import dev.pellatec.kubejsstudio.client.ui.screen.TagsUi;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.pellatec.kubejsstudio.core.introspect.ItemUsages;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * "Where is this used?" for an item: recipes, the tags it sits in, and loot tables.
 * Scans lazily (a chunk per tick, with a progress count) so opening the dialog never freezes the
 * screen, then presents grouped <em>virtualized</em> rows; each row opens its recipe, tag or loot
 * table.
 */
public final class UsagesDialog {

    private static final int ROW_H = 14; // uniform rows keep the virtual viewport exact
    private static final int RECIPE_CHUNK = 900; // recipes checked per tick before a repaint
    /**
     * Loot tables checked per tick, used once every recipe id has been scanned.
     */
    private static final int LOOT_CHUNK = 120;

    /** Row categories; heads carry counts, the rest open their target when clicked. */
    private enum Kind { HEAD, RECIPE, TAG, LOOT }

    /** One virtualized row: {@code target} for navigation, {@code note} for the recipe use label. */
    private record Row(Kind kind, String text, String note, String target) {}

    /**
     * Receives the recipe id when a recipe row is clicked; tag and loot rows open their own
     * screens instead.
     */
    private final Consumer<String> onJump;

    private final Label itemLabel = new Label();
    private final UIElement icon = new UIElement();
    private final Label status = new Label();
    private final VirtualScrollerView<Row> list = new VirtualScrollerView<>();
    /**
     * Results are kept in one list per kind so showRows can place each under its own header; every
     * new pick clears all three.
     */
    private final List<Row> recipeRows = new ArrayList<>();
    private final List<Row> tagRows = new ArrayList<>();
    private final List<Row> lootRows = new ArrayList<>();

    /**
     * Empty means no item has been picked yet, and tick returns at once in that state.
     */
    private String itemId = "";
    private Set<String> tags = Set.of();
    private List<String> recipeIds = List.of();
    private List<String> lootIds = List.of();
    /**
     * A single index across both snapshots: values below recipeIds.size() index recipes, and
     * values above it index lootIds offset by that size. With 1000 recipes and 50 loot tables,
     * total is 1050 and cursor 1000 reads lootIds[0].
     */
    private int cursor;

    private UIElement host;
    private Dialog dialog;
    /**
     * Starts at -1 so the first positive viewport height always triggers a refresh.
     */
    private float lastViewportH = -1f;

    private UsagesDialog(Consumer<String> onJump) {
        this.onJump = onJump;
    }

    public static void show(UIElement host, Consumer<String> onJump) {
        new UsagesDialog(onJump).open(host);
    }

    private void open(UIElement host) {
        this.host = host;
        dialog = new Dialog();
        dialog.setTitle("Item usages");
        dialog.setAutoClose(false);
        dialog.addEventListener("keyDown", e -> {
            if (e.keyCode != 256) return; // Esc closes the dialog
            dialog.close();
            e.stopPropagation();
        });
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> l.width(340f));

        UIElement column = new UIElement().layout(l -> {
            l.flex(1f); // grow so the list viewport gets a determinate height and scrolls
            l.widthPercent(100f);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4f);
        });

        icon.layout(l -> { l.width(14f); l.height(14f); l.flexShrink(0f); });
        itemLabel.setText("No item picked", false);
        itemLabel.addClass("muted");
        itemLabel.textStyle(s -> s.textWrap(TextWrap.HIDE));
        itemLabel.layout(l -> l.flexGrow(1f).flexShrink(1f));
        Button pick = new Button().setText("Item").setOnClick(e -> pickItem());
        pick.layout(l -> l.flexShrink(0f));
        pick.style(s -> s.tooltips("Choose the item to look up"));
        UIElement head = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100f);
            l.gapAll(4f);
        });
        head.addChildren(icon, itemLabel, pick);

        status.addClass("muted");
        status.textStyle(s -> s.textWrap(TextWrap.HIDE));
        status.layout(l -> l.widthPercent(100f));
        status.setText("Pick an item to see where it is used", false);

        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H)
                .overscanPixels(3 * ROW_H));
        list.setItemUIProvider(this::row);
        list.layout(l -> l.widthPercent(100f).height(180f));
        list.addClass("list-inset");
        // The viewport's height settles after first layout; refresh once so the initial window is exact.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        // Scanning is driven from the list's tick, so it only advances while the dialog's list is
        // receiving ticks.
        list.addEventListener("tick", e -> tick());

        column.addChildren(head, status, list);
        dialog.addContent(column);
        dialog.addButton(new Button().setText("Close").setOnClick(e -> dialog.close()));
        dialog.show(host);

        // Open with the picker over the dialog.
        pickItem();
    }

    private void pickItem() {
        // The popup stacks over this dialog, and closing it hands focus straight back.
        EntryPicker.show(host, "item", false, this::start, true)
                .setOnClose(dialog::focus);
    }

    private void start(String id) {
        itemId = id;
        List<String> itemTags = GameState.tagsContaining(id);
        // Copied into a set for the membership checks done by ItemUsages.inRecipe; the tag rows
        // below keep the list's order.
        tags = new HashSet<>(itemTags);
        recipeIds = GameState.recipeIds(); // one snapshot for the whole sweep
        lootIds = GameState.lootTableIds();
        // Resetting the cursor and the result lists lets a second pick during a running scan
        // restart cleanly; the next tick reads the new snapshots.
        cursor = 0;
        recipeRows.clear();
        lootRows.clear();
        tagRows.clear();
        for (String tag : itemTags) {
            tagRows.add(new Row(Kind.TAG, "#" + tag, "", tag));
        }
        ItemStack stack = GameState.iconFor("item", id);
        // An empty stack clears the icon rather than drawing an empty item texture.
        icon.style(s -> s.backgroundTexture(stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack)));
        // Both classes are removed first so the label ends up with accent only, whatever its
        // earlier state.
        itemLabel.removeClasses("muted", "accent");
        itemLabel.addClass("accent");
        itemLabel.setText(id, false);
        status.setText("Scanning " + (recipeIds.size() + lootIds.size()) + " entries...", false);
        // Clears old results while the new scan runs.
        list.setItems(List.of());
        // With no ids, tick never calls showRows, because cursor 0 >= total 0 makes it return
        // early. The result rows (tags only) must therefore be shown here.
        if (recipeIds.isEmpty() && lootIds.isEmpty()) showRows();
    }

    /** Scans a bounded slice of the snapshots per tick so the game never hitches. */
    private void tick() {
        int total = recipeIds.size() + lootIds.size();
        if (itemId.isEmpty() || cursor >= total) return;
        // Each tick scans only one kind; a tick that finishes the recipes leaves loot for the next
        // tick.
        if (cursor < recipeIds.size()) {
            // The cursor field itself is the loop variable, so progress persists between ticks.
            // With 2000 recipes and cursor 1800, end is 2000 and 200 recipes are scanned this
            // tick.
            for (int end = Math.min(recipeIds.size(), cursor + RECIPE_CHUNK); cursor < end; cursor++) {
                scanRecipe(recipeIds.get(cursor));
            }
        } else {
            // The bound is in loot-index space. With 1000 recipes, 300 loot tables and cursor
            // 1120, the loot index is 120 and end is min(300, 240) = 240, so indices 120 to 239
            // are scanned and cursor ends at 1240.
            for (int end = Math.min(lootIds.size(), cursor - recipeIds.size() + LOOT_CHUNK);
                    cursor - recipeIds.size() < end; cursor++) {
                scanLoot(lootIds.get(cursor - recipeIds.size()));
            }
        }
        // showRows runs once per scan, on the tick where the cursor reaches the total; later ticks
        // return early.
        if (cursor >= total) {
            showRows();
        } else {
            status.setText("Scanning " + cursor + " / " + total + "...", false);
        }
    }

    private void scanRecipe(String id) {
        JsonElement json = GameState.recipeJsonElement(id);
        // Recipes with no JSON, or JSON that is not an object, are skipped silently.
        if (json == null || !json.isJsonObject()) return;
        ItemUsages.Use use = ItemUsages.inRecipe(json.getAsJsonObject(), itemId, tags);
        // The use label becomes the row note shown after the id, and the target is the recipe id
        // itself.
        if (use != null) recipeRows.add(new Row(Kind.RECIPE, id, use.label, id));
    }

    private void scanLoot(String id) {
        JsonElement json = GameState.lootTableJsonElement(id);
        if (json == null) return;
        // Loot matches only by exact item id, while recipes are also checked against the item's
        // tags.
        if (ItemUsages.lootItems(json).contains(itemId)) {
            lootRows.add(new Row(Kind.LOOT, id, "", id));
        }
    }

    private void showRows() {
        List<Row> rows = new ArrayList<>();
        // Sections always appear in the order Recipes, Tags, Loot, and each is left out when
        // empty.
        section(rows, "Recipes", recipeRows);
        section(rows, "Tags", tagRows);
        section(rows, "Loot", lootRows);
        status.removeClasses("muted", "warn");
        // Results are flagged with the warn class, and an empty outcome stays muted.
        status.addClass(rows.isEmpty() ? "muted" : "warn");
        status.setText(rows.isEmpty()
                        ? "Nothing uses " + itemId
                        : recipeRows.size() + " recipes, " + tagRows.size() + " tags, " + lootRows.size() + " loot tables",
                false);
        list.setItems(List.copyOf(rows));
        list.scrollToTop();
    }

    private static void section(List<Row> rows, String name, List<Row> members) {
        if (members.isEmpty()) return;
        // Header rows carry a null target. row returns before attaching any click handler for
        // them, so that null never reaches navigation.
        rows.add(new Row(Kind.HEAD, name + " (" + members.size() + ")", "", null));
        rows.addAll(members);
    }

    /** One virtual row. Content rows show their note, if any, right-aligned after the label. */
    private UIElement row(Row r) {
        UIElement el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100f);
            l.height(ROW_H);
            l.gapAll(4f);
            // Headers sit almost flush at the left, while content rows are indented beneath them.
            l.paddingLeft(r.kind() == Kind.HEAD ? 2f : 8f);
        });
        TextElement label = new Label().setText(r.text(), false);
        label.addClass(r.kind() == Kind.HEAD ? "accent" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1f).flexShrink(1f));
        el.addChild(label);

        // Headers get no note, tooltip or click handler.
        if (r.kind() == Kind.HEAD) return el;
        if (!r.note().isEmpty()) {
            TextElement note = new Label().setText(r.note(), false);
            note.addClass("id-override");
            note.textStyle(s -> s.textWrap(TextWrap.HIDE).adaptiveWidth(true));
            // The note keeps its full width and the main label truncates instead.
            note.layout(l -> l.flexShrink(0f));
            el.addChild(note);
        }
        el.addClass("id-row");
        el.style(s -> s.tooltips(Component.literal(openHint(r)).withStyle(ChatFormatting.GRAY)));
        el.addEventListener("mouseDown", ev -> {
            // Only button 0 (the primary button) navigates.
            if (ev.button != 0) return;
            // The dialog closes before navigating, so the target screen is not covered by it.
            dialog.close();
            switch (r.kind()) {
                case RECIPE -> onJump.accept(r.target());
                case TAG -> TagsUi.open(r.target());
                case LOOT -> LootUi.open(r.target());
                default -> { }
            }
        });
        return el;
    }

    private static String openHint(Row r) {
        return switch (r.kind()) {
            case RECIPE -> "Open " + r.target() + " in the browser";
            case TAG -> "Open this tag in the Tags tab";
            // The default branch covers LOOT; HEAD rows never reach here because row returns
            // before building a tooltip for them.
            default -> "Open this table in the Loot tab";
        };
    }

    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Refreshing only when the height is positive and has changed avoids repeated refreshes
        // from layout passes that leave the height unchanged.
        if (h > 0f && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
