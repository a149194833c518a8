package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Config tabs' tag browser: a type selector (fixed item/block/fluid/entity/biome plus "Misc..." for the rest) over a
 * {@link BrowserList} of registered tag ids. Callers own the right side: they reset it on
 * {@link #setOnRegistryChanged} and supply the detail editor.
 */
public final class TagBrowser extends UIElement {

    /** Fixed tag types in order; anything else registered is reachable only through misc. */
    private static final List<String> FIXED = List.of("item", "block", "fluid", "entity_type", "worldgen/biome");
    private static final String MISC = "\u0000misc"; // can't collide with a registry id

    private final Supplier<Set<String>> managed;
    private final BrowserList list;
    private final Selector<String> typeSel = new Selector<>();
    private String registry = "item";
    private Runnable onRegistryChanged = () -> {};

    public TagBrowser(Consumer<String> onSelect, Consumer<String> onResetRequest, Supplier<Set<String>> managed) {
        this.managed = managed;
        addClass("panel");
        layout(l -> { l.flex(1); l.flexDirection(FlexDirection.COLUMN); l.gapAll(4); });

        var typeRow = new UIElement().layout(l -> { l.flexDirection(FlexDirection.ROW); l.alignItems(AlignItems.CENTER); l.gapAll(4); });
        var typeLabel = new Label().setText("Type");
        typeLabel.addClass("muted");
        typeLabel.textStyle(s -> s.adaptiveWidth(true));
        typeSel.setCandidateUIProvider(UIElementProvider.text(s -> Component.literal(s == null ? "" : typeName(s))));
        typeSel.setOnValueChanged(this::onTypePicked);
        typeSel.layout(l -> l.flexGrow(1));
        typeRow.addChildren(typeLabel, typeSel);
        rebuildTypeCandidates();

        list = new BrowserList(onSelect, onResetRequest);
        addChildren(typeRow, list);
        refreshList();
    }

    /** The tag registry currently browsed. */
    public String registry() { return registry; }
    /** Bare id of the selected row, or null. */
    public String selected() { return list.selected(); }
    /** Focus the list's search field. */
    public void focusSearch() { list.focusSearch(); }
    /** The list's current search text. */
    public String search() { return list.search(); }
    /** Set the list's search text. */
    public void setSearch(String q) { list.setSearch(q); }
    /** Select the row with the given id. */
    public void selectEntry(String id) { list.selectEntry(id); }

    /** Switch the browsed tag type. Resets the list and fires {@link #setOnRegistryChanged}. */
    public void setRegistry(String reg) { switchRegistry(reg); }

    /** Fired after the list resets on a registry switch so the detail editor can clear itself. */
    public void setOnRegistryChanged(Runnable r) { onRegistryChanged = r == null ? () -> {} : r; }

    /** Re-query the current type's rows. */
    public void refreshList() {
        Set<String> managedIds = managed.get();
        List<BrowserList.Entry> entries = new ArrayList<>();
        for (GameState.ItemTagOption option : GameState.tagOptions(registry)) {
            String bare = option.id().substring(1);
            int colon = bare.indexOf(':');
            String ns = colon < 0 ? "minecraft" : bare.substring(0, colon);
            entries.add(new BrowserList.Entry(bare, option.id(), ns, option.icons(), managedIds.contains(bare)));
        }
        list.setEntries(entries);
    }

    private static String typeName(String reg) {
        return switch (reg) {
            case MISC -> "Misc...";
            case "item" -> "Item";
            case "block" -> "Block";
            case "fluid" -> "Fluid";
            case "entity_type" -> "Entity";
            case "worldgen/biome" -> "Biome";
            default -> reg;
        };
    }

    private void rebuildTypeCandidates() {
        List<String> candidates = new ArrayList<>(FIXED);
        if (!FIXED.contains(registry)) candidates.add(registry);
        candidates.add(MISC);
        typeSel.setCandidates(candidates);
        typeSel.setValue(registry, false);
    }

    private void onTypePicked(String v) {
        if (v == null) return;
        if (v.equals(MISC)) {
            typeSel.setValue(registry, false);
            openMiscDialog();
        } else {
            switchRegistry(v);
        }
    }

    private void openMiscDialog() {
        List<String> misc = GameState.tagRegistries().stream().filter(r -> !FIXED.contains(r)).toList();
        if (misc.isEmpty()) {
            Dialog notice = Dialog.showNotification("Tag type", "No other tag types found", null);
            StudioDialogs.style(notice);
            notice.show(this);
            return;
        }
        var dialog = new Dialog();
        dialog.setTitle("Choose tag type");
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> { l.width(240); l.heightPercent(60); });
        dialog.contentContainer.layout(l -> l.flex(1));
        var scroller = new ScrollerView();
        scroller.layout(l -> l.widthPercent(100).heightPercent(100));
        scroller.addClass("list-inset");
        for (String reg : misc) {
            Button b = new Button().setText(reg).setOnClick(e -> {
                dialog.close();
                switchRegistry(reg);
            });
            b.layout(l -> l.widthPercent(100));
            scroller.addScrollViewChild(b);
        }
        dialog.addContent(scroller);
        dialog.addButton(new Button().setText("Back").setOnClick(e -> dialog.close()));
        dialog.show(this);
    }

    private void switchRegistry(String reg) {
        if (reg.equals(registry)) return;
        registry = reg;
        list.reset();
        rebuildTypeCandidates();
        refreshList();
        onRegistryChanged.run();
    }
}
