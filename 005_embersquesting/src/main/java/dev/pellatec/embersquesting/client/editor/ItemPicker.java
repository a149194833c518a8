/*
 * Shows a picker layer in which the user chooses an item, an item tag or a texture, and passes the
 * chosen string to a callback. The constructor fills one entry list per tab in TABS order: all
 * items, inventory, tags, textures and favorites. Only the tabs whose flag is set get a tab
 * button. Search edits, tab switches, column changes and drops only set a dirty flag. A tick
 * listener then rebuilds the virtual grid into rows of `columns` entries. A click selects an entry
 * into the side panel, and a double click or the use button pops the layer and reports the count,
 * if collected, and then the result.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Tab;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TabView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Selector for items, item tags and textures. The grid is virtualised ({@link VirtualScrollerView
 * VirtualScrollerView<List<Entry>>}), one scroller item per row of slots.
 */
public class ItemPicker extends Layer {
    /**
     * Tab indices are fixed by this order: 0 all, 1 inventory, 2 tags, 3 textures, 4 favorites.
     * `sources`, `tabs` and the literal indices in mode, rebuild and clear all rely on it.
     */
    private static final String[] TABS = {"all", "inventory", "tags", "textures", "favorites"};
    /**
     * Subfolders of textures/ scanned in every namespace by textures(). Entries come out grouped
     * by folder in this order, and each group is sorted by identifier.
     */
    private static final String[] TEXTURE_DIRS = {"quest_icons", "imported", "item", "block", "mob_effect", "gui"};
    /**
     * Slot size and gap in pixels, used to derive the column count. A content width of 292 gives
     * (292 + 2) / 20 = 14 columns.
     */
    private static final int SLOT = 18, GAP = 2;

    /**
     * Receives Entry.result(): an item spec, a tag reference starting with '#', or a texture
     * identifier.
     */
    private final Consumer<String> onPick;
    /** Non-null when the caller collects a count; shows the count row in the side panel. */
    @Nullable
    private final IntConsumer count;
    private final List<List<Entry>> sources = new ArrayList<>(); // indexed by TABS
    /**
     * Entries stay null for tabs that are not shown; selectTab and the selection listeners skip
     * them.
     */
    private final Tab[] tabs = new Tab[TABS.length];
    private final TextField search = new TextField();
    private final TabView view = new TabView();
    private final VirtualScrollerView<List<Entry>> grid = new VirtualScrollerView<>();

    private final ItemSlot preview = new ItemSlot();
    private final UIElement image = cover(2);
    private final Label name = new Label(), id = new Label(), total = new Label(), empty = new Label();
    private final TextField amount = new TextField();
    private final Button use;

    /**
     * The entry shown in the side panel; the use button is active only while this is non-null.
     */
    @Nullable
    private Entry selected;
    /**
     * The slot element that carries the eq_selected class, so highlighting another slot can remove
     * it from this one.
     */
    @Nullable
    private UIElement selectedSlot;
    /**
     * Index into `sources` of the list the grid currently shows; it starts on the all tab.
     */
    private int tab;

    /** Columns fit per row; refreshed from the live viewport width on layout change. */
    private int columns = 14;
    /**
     * Consumed by the tick listener, so several changes within one tick cause only one rebuild.
     */
    private boolean dirty;

    public ItemPicker(boolean tags, boolean inventory, String current, Consumer<String> onPick) {
        this(tags, inventory, current, onPick, null);
    }

    public ItemPicker(boolean tags, boolean inventory, String current, Consumer<String> onPick, @Nullable IntConsumer count) {
        this(tags, inventory, false, current, onPick, count);
    }

    /** Icon picker: items, tags, inventory, textures and favorites. */
    public static ItemPicker icon(String current, Consumer<String> onPick) {
        return new ItemPicker(true, true, true, current, onPick, null);
    }

    /**
     * The flags decide which lists are filled and which tabs appear. `current` preselects the
     * first entry whose result equals it.
     */
    private ItemPicker(boolean tags, boolean inventory, boolean textures, String current, Consumer<String> onPick,
                       @Nullable IntConsumer count) {
        super("eq_layer_centered", Component.translatable(textures
                ? "embersquesting.editor.select_icon"
                : tags ? "embersquesting.editor.select_ref.item_or_tag" : "embersquesting.editor.select_item"));
        this.onPick = onPick;
        this.count = count;
        // The all tab is always filled from the item snapshot; lists for disabled tabs are empty.
        sources.add(Refs.itemSnapshot().stream().map(ItemPicker::item).toList());
        sources.add(inventory ? inventory() : List.of());
        sources.add(tags ? Refs.tagSnapshot(RefField.Kind.ITEM_OR_TAG).stream().map(ItemPicker::tag).toList() : List.of());
        sources.add(textures ? textures() : List.of());
        sources.add(favorites());
        // The favorites tab exists only when it has entries.
        boolean favorites = !sources.get(4).isEmpty();

        // The TabView serves only as a tab strip; its content area is hidden, and the grid below
        // shows the list of the chosen tab.
        view.tabContentContainer.setDisplay(false);
        Scrollers.contain(view.tabScroller);
        for (int i = 0; i < TABS.length; i++) {
            // Tab 0 is always added; each other tab is added only when its flag is set, and
            // favorites only when entries exist.
            if (i != 0 && !(i == 1 && inventory) && !(i == 2 && tags) && !(i == 3 && textures) && !(i == 4 && favorites)) continue;
            Tab t = new Tab();
            t.setText(Component.translatable("embersquesting.editor.tab." + TABS[i]));
            tabs[i] = t;
            view.addTab(t, new UIElement());
        }
        for (int i = 0; i < TABS.length; i++) {
            // Copied so each lambda captures its own fixed tab index.
            int index = i;
            if (tabs[i] != null) tabs[i].setOnTabSelected(() -> mode(index));
        }

        // Typing only marks the grid dirty; the refilter happens on the next tick.
        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        search.textFieldStyle(s -> s.placeholder(Component.translatable("embersquesting.editor.search_placeholder")
                .withStyle(ChatFormatting.GRAY)));
        RefPicker.counter(total);
        bar.addChild(view);
        // Opens the textures tab filtered by a path prefix, because plain search terms match any
        // id that contains them.
        if (textures) bar.addChild(JsonForm.button("embersquesting.editor.icon_library", () -> {
            selectTab(3);
            search("embersquesting:textures/gui/icons/");
        }));
        bar.addChild(total);

        RefPicker.list(grid, this::row);
        float width = size(520);
        grid.layout(l -> l.width(Math.min(292, width - 228)).height(room(172, 100)));
        // Columns fit the measured viewport width.
        grid.viewPort.addEventListener("layoutChanged", e -> {
            // Adding one GAP accounts for the last slot having no gap after it. The result is kept
            // at least 1, so each row holds at least one entry.
            int fit = Math.max(1, (int) ((grid.viewPort.getContentWidth() + GAP) / (SLOT + GAP)));
            // An unchanged count returns early, so relayouts that do not change the fit trigger no
            // rebuild.
            if (fit == columns) return;
            columns = fit;
            dirty = true;
        });
        UIElement results = RefPicker.results(grid, empty, "embersquesting.editor.empty.items");

        // Results with the side panel to their right.
        UIElement side = new UIElement().addClass("eq_picker_side");
        preview.layout(l -> l.width(36).height(36));
        preview.addChild(image);
        id.addClass("eq_hint");
        side.addChildren(preview, name, id);
        // An item dropped on the side panel gets selected.
        DropTargets.track(side, dropped -> {
            // Prefers the existing entry from the all list with the same spec, so the identity
            // check in row() can highlight its slot when the all tab is shown.
            String key = id(dropped);
            select(sources.get(0).stream().filter(e -> e.id.equals(key)).findFirst().orElseGet(() -> item(dropped)));
            dirty = true;
        });
        if (count != null) {
            // Only whole numbers from 1 upward are accepted in the count field.
            amount.setNumbersOnlyInt(1, Integer.MAX_VALUE);
            amount.setText("1");
            UIElement row = new UIElement().addClass("eq_form_row");
            row.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.field.count")),
                    amount, step("-", "embersquesting.editor.less", -1), step("+", "embersquesting.editor.more", 1));
            side.addChild(row);
        }
        use = primary("embersquesting.editor.use_item", () -> {
            if (selected != null) use(selected);
        });
        use.setActive(false);
        side.addChild(use);
        // On success the imported texture is shown selected; on failure the message appears in the
        // id label.
        if (textures) side.addChild(JsonForm.button("embersquesting.editor.import", () ->
                ResourcePicker.importTexture(this::imported, msg -> Description.fit(id, msg, id))));
        noFooter();

        UIElement columns = new UIElement().addClass("eq_columns");
        columns.addChildren(results, side);
        body.addChildren(bar, columns);

        // Entries are searched across all lists in tab order; if nothing matches, nothing is
        // selected.
        sources.stream().flatMap(List::stream).filter(e -> e.result().equals(current)).findFirst().ifPresent(this::select);
        if (textures && QuestNode.isTexture(current)) selectTab(3); // a texture icon opens on its own tab
        // The first build runs immediately, so the grid is filled before the first tick.
        rebuild();
        addEventListener("tick", e -> {
            if (dirty) rebuild();
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog d = super.show(ui);
        search.focus(); // type to filter the grid instead of hunting for its field
        return d;
    }

    @Override
    public void back() {
        // Backing out only closes the layer; neither callback is called.
        pop();
    }

    /** A texture was imported: rescan the textures so the tile exists, and show it selected. */
    private void imported(String texture) {
        // Rescans the textures so the new file has a tile, then filters by its file name without
        // folder or extension. For example, ".../icons/star.png" gives the search "star".
        sources.set(3, textures());
        selectTab(3);
        search(texture.substring(texture.lastIndexOf('/') + 1, texture.lastIndexOf('.')));
        sources.get(3).stream().filter(e -> e.result().equals(texture)).findFirst().ifPresent(this::select);
    }

    /** Sets the search text and refilters the grid. */
    public void search(String text) {
        // The dirty flag is set here explicitly, so the grid refilters on the next tick.
        search.setText(text, false);
        dirty = true;
    }

    public void selectTab(int index) {
        // A tab that was not created is ignored.
        if (tabs[index] == null) return;
        view.selectTab(tabs[index]);
        mode(index);
    }

    private void mode(int index) {
        // Favorites are reread each time their tab opens, so recent changes show.
        if (index == 4) sources.set(4, favorites()); // refresh favorites
        tab = index;
        // The selection survives a tab switch only if the new list holds an entry with the same
        // result; otherwise the side panel is cleared.
        if (selected == null || sources.get(index).stream().noneMatch(e -> e.result().equals(selected.result()))) {
            clear();
        }
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        // Lowercased, whitespace-separated terms. An empty search yields one empty term, which
        // matches() skips, so every entry passes.
        String[] terms = search.getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<List<Entry>> rows = new ArrayList<>();
        List<Entry> row = null;
        int found = 0;
        for (Entry entry : sources.get(tab)) {
            if (!entry.matches(terms)) continue;
            // Chunks the matches into rows of `columns` entries. With 14 columns, 30 matches give
            // rows of 14, 14 and 2.
            if (row == null || row.size() == columns) {
                row = new ArrayList<>(columns);
                rows.add(row);
            }
            row.add(entry);
            found++;
        }
        // setItems replaces the row elements, so the old highlighted slot is dropped; row()
        // re-highlights by identity.
        selectedSlot = null; // replaced slot elements are not coming back
        grid.setItems(rows);
        // The count label wording follows the tab: tags, textures, or items for the others.
        total.setText(RefPicker.count(tab == 2 ? "embersquesting.editor.count.tags"
                : tab == 3 ? "embersquesting.editor.count.textures" : "embersquesting.editor.count.items", found));
        // An empty result hides the grid and shows the empty message in its place.
        grid.setDisplay(found > 0);
        empty.setDisplay(found == 0);
    }

    /** Factory for the scroller: one row of ItemSlots. */
    private UIElement row(List<Entry> entries) {
        UIElement row = new UIElement().addClass("eq_slot_row");
        for (Entry entry : entries) {
            ItemSlot slot = new ItemSlot();
            slot.setItem(entry.stack, false);
            if (entry.sprite != null) {
                slot.addChild(cover(1).style(s -> s.background(entry.sprite)));
                // Texture tiles show their id.
                slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                        List.of(Component.literal(entry.id)), null, null, null, null));
            }
            if (entry.tag) {
                // Marks the slot as a tag.
                slot.addChild(new UIElement().addClass("eq_slot_tag"));
                // The tooltip lists the tag's first members.
                slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                        List.copyOf(members(entry)), null, null, null, null));
            }
            // Compared by identity, so only the selected Entry object itself is highlighted, not
            // an equal one.
            if (entry == selected) highlight(slot);
            slot.addEventListener("mouseClick", e -> {
                select(entry);
                highlight(slot);
            });
            // A double click picks the entry at once, without the use button.
            slot.addEventListener("doubleClick", e -> use(entry));
            row.addChild(slot);
        }
        return row;
    }

    /**
     * Keeps at most one highlighted slot by moving the class from the previous one.
     */
    private void highlight(UIElement slot) {
        if (selectedSlot != null) selectedSlot.removeClass("eq_selected");
        selectedSlot = slot;
        slot.addClass("eq_selected");
    }

    private void select(Entry entry) {
        selected = entry;
        // Texture entries have an empty stack; their sprite shows through the overlay `image`
        // instead.
        preview.setItem(entry.stack, false);
        image.style(s -> s.background(entry.sprite == null ? IGuiTexture.EMPTY : entry.sprite));
        // Textures are named by file, tags by reference, items by their hover name.
        name.setText(entry.sprite != null ? Component.literal(entry.name)
                : entry.tag ? Refs.name(RefField.Kind.ITEM_OR_TAG, entry.result()) : entry.stack.getHoverName());
        // The id label shows exactly the string that would be passed to onPick.
        Description.fit(id, Component.literal(entry.result()), id);
        use.setText(Component.translatable(entry.sprite != null ? "embersquesting.editor.use_texture"
                : entry.tag ? "embersquesting.editor.use_tag" : "embersquesting.editor.use_item"));
        use.setActive(true);
    }

    /**
     * Empties the side panel; the button label follows the current tab, since no entry is
     * selected.
     */
    private void clear() {
        selected = null;
        preview.setItem(ItemStack.EMPTY, false);
        image.style(s -> s.background(IGuiTexture.EMPTY));
        name.setText(Component.empty());
        Description.fit(id, Component.empty(), id);
        use.setText(Component.translatable(tab == 2 ? "embersquesting.editor.use_tag"
                : tab == 3 ? "embersquesting.editor.use_texture" : "embersquesting.editor.use_item"));
        use.setActive(false);
    }

    /**
     * The layer is popped first, and the count is delivered before the pick, so the caller has the
     * count when onPick runs.
     */
    private void use(Entry entry) {
        pop();
        if (count != null) count.accept(amount());
        onPick.accept(entry.result());
    }

    /**
     * An empty field counts as 1.
     */
    private int amount() {
        String text = amount.getText();
        return text.isEmpty() ? 1 : Integer.parseInt(text);
    }

    private Button step(String text, String tip, int delta) {
        // Stepping is clamped at 1: with 1 and a step of -1, max(1, 0) gives 1.
        return JsonForm.glyph(text, tip, () -> amount.setText(String.valueOf(Math.max(1, amount() + delta))));
    }

    /** The tag reference followed by the names of its first eight members. */
    private static List<Component> members(Entry entry) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(entry.result()));
        BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM,
                Identifier.parse(entry.id))).ifPresent(set -> set.stream().limit(8)
                .forEach(h -> lines.add(new ItemStack(h.value()).getHoverName().copy()
                        .withStyle(ChatFormatting.GRAY))));
        return lines;
    }

    private static List<Entry> inventory() {
        // Dereferences the client player, so this only works while a player exists.
        var inv = Minecraft.getInstance().player.getInventory();
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) stacks.add(inv.getItem(i));
        // Reads every slot of the player inventory, empty ones included; unique() drops those.
        return unique(stacks);
    }

    private static List<Entry> favorites() {
        return unique(RecipeLookup.favorites());
    }

    /**
     * Skips empty stacks, normalises counts to 1 and keeps the first entry per id, in encounter
     * order. The returned list cannot be modified.
     */
    private static List<Entry> unique(List<ItemStack> stacks) {
        Map<String, Entry> out = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            Entry entry = item(stack.copyWithCount(1));
            out.putIfAbsent(entry.id, entry);
        }
        return List.copyOf(out.values());
    }

    /** The reference spec of a stack. */
    static String id(ItemStack stack) {
        // Builds the spec from the client level's registries, so a level must be loaded.
        return ItemRef.spec(stack, Minecraft.getInstance().level.registryAccess());
    }

    private static Entry item(ItemStack stack) {
        return new Entry(stack, id(stack), stack.getHoverName().getString(), false);
    }

    /**
     * `ref` starts with '#', which is stripped: "#minecraft:logs" gives the id "minecraft:logs",
     * and result() adds the '#' back.
     */
    private static Entry tag(String ref) {
        String id = ref.substring(1);
        return new Entry(Refs.icon(RefField.Kind.ITEM_OR_TAG, ref), id, id, true);
    }

    /** Numbered animation frames, left out of the texture list. */
    private static final Pattern FRAME = Pattern.compile("_(0[1-9]|[1-9]\\d)\\.png$");

    private static List<Entry> textures() {
        List<Entry> out = new ArrayList<>();
        for (String dir : TEXTURE_DIRS) {
            // The filter keeps non-frame pngs and .mcmeta files; only the pngs become entries, and
            // a matching .mcmeta marks the png as animated.
            Set<Identifier> found = Minecraft.getInstance().getResourceManager()
                    .listResources("textures/" + dir, rl -> (rl.getPath().endsWith(".png") && !FRAME.matcher(rl.getPath()).find())
                            || rl.getPath().endsWith(".png.mcmeta")).keySet();
            found.stream().filter(rl -> rl.getPath().endsWith(".png")).sorted().forEach(rl -> {
                String path = rl.getPath();
                Entry entry = new Entry(ItemStack.EMPTY, rl.toString(),
                        path.substring(path.lastIndexOf('/') + 1, path.length() - 4), false);
                entry.sprite = found.contains(rl.withSuffix(".mcmeta")) ? animated(rl) : SpriteTexture.of(rl);
                out.add(entry);
            });
        }
        return out;
    }

    /** Animated texture loaded on first use, falling back to a plain sprite. */
    private static IGuiTexture animated(Identifier id) {
        // A one-element array caches the loaded texture inside the lambda. The image is loaded on
        // the first draw, and a null result from Images.get falls back to a plain sprite.
        IGuiTexture[] loaded = new IGuiTexture[1];
        return DynamicTexture.of(() -> {
            if (loaded[0] == null) {
                Animated image = Images.get(id);
                loaded[0] = image != null ? image.asTexture() : SpriteTexture.of(id);
            }
            return loaded[0];
        });
    }

    /** Absolutely positioned overlay, inset on all sides, that ignores hit tests. */
    static UIElement cover(float inset) {
        UIElement cover = new UIElement();
        cover.setAllowHitTest(false);
        return cover.layout(l -> l.positionType(TaffyPosition.ABSOLUTE)
                .left(inset).top(inset).right(inset).bottom(inset));
    }

    /**
     * One tile in the grid: an item, a tag, or a texture when `sprite` is set.
     */
    private static final class Entry {
        final ItemStack stack;
        /**
         * Every id must contain ':', because `ns` is taken as the text before the first one.
         */
        final String id, ns, name;
        final boolean tag;
        /** Non-null: a texture tile instead of an item slot. */
        @Nullable
        IGuiTexture sprite;
        @Nullable
        private String tags; // computed on the first #tag search

        Entry(ItemStack stack, String id, String name, boolean tag) {
            this.stack = stack;
            this.id = id;
            this.ns = id.substring(0, id.indexOf(':'));
            // The name is lowercased once, because the search terms are lowercased too.
            this.name = name.toLowerCase(Locale.ROOT);
            this.tag = tag;
        }

        String result() {
            return tag ? "#" + id : id;
        }

        /** All terms must hit: @namespace scopes, #tag filters by item tags, otherwise id or name. */
        boolean matches(String[] terms) {
            for (String term : terms) {
                if (term.isEmpty()) continue;
                // Per term, "@mine" matches a namespace prefix. "#logs" is checked against a tag
                // entry's own id, or else the item's tag list. Any other term is a substring of
                // the id or the name, so "@minecraft #logs oak" needs all three.
                boolean hit = term.startsWith("@") ? ns.startsWith(term.substring(1))
                        : term.startsWith("#") ? (tag ? id : tags()).contains(term.substring(1))
                                : id.contains(term) || name.contains(term);
                if (!hit) return false;
            }
            return true;
        }

        private String tags() {
            // The tag ids are computed once per entry and joined with spaces, so a #term can match
            // part of any tag id.
            if (tags == null) tags = stack.typeHolder().tags()
                    .map(t -> t.location().toString()).collect(Collectors.joining(" "));
            return tags;
        }
    }
}
