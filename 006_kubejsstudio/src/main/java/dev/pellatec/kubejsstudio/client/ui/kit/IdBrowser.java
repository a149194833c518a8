package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.core.introspect.GameState;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Identifier browser: a row toggle flipping one candidate list between the Items and
 * Blocks registries, above a {@link BrowserList}, which does the candidate filtering,
 * rendering and selection. This class owns only the Items/Blocks registry switcher.
 *
 * The choice persists across sessions via {@link Prefs#propsBlocks}.
 */
public final class IdBrowser extends UIElement {

    private final Consumer<String> onSelect;
    private final Supplier<Set<String>> managed;
    private final BrowserList list;
    private final Button itemsBtn;
    private final Button blocksBtn;

    public IdBrowser(Consumer<String> onSelect, Consumer<String> onResetRequest,
                     Supplier<Set<String>> managed) {
        this.onSelect = onSelect;
        this.managed = managed;
        // Loads prefs before syncToggle and refreshList read Prefs.propsBlocks.
        Prefs.load();
        addClass("panel");
        layout(l -> { l.flex(1); l.flexDirection(FlexDirection.COLUMN); l.gapAll(4); });

        UIElement toggle = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.gapAll(4);
        });
        itemsBtn = seg("Items", () -> setBlocks(false));
        blocksBtn = seg("Blocks", () -> setBlocks(true));
        toggle.addChildren(itemsBtn, blocksBtn);

        list = new BrowserList(onSelect, onResetRequest);
        addChildren(toggle, list);
        syncToggle();
        refreshList();
    }

    public boolean blocksMode() { return Prefs.propsBlocks; }

    public String selected() { return list.selected(); }

    public void focusSearch() { list.focusSearch(); }

    /** Current search text. */
    public String search() { return list.search(); }

    /** Writes the search box. */
    public void setSearch(String q) { list.setSearch(q); }

    /** Selects the entry with {@code id} in the list. */
    public void selectEntry(String id) { list.selectEntry(id); }

    /** Rebuilds the list from the current registry, flagging the managed ids. */
    public void refreshList() {
        // The managed set is read once per rebuild; entries are flagged against this snapshot.
        Set<String> mg = managed.get();
        String reg = Prefs.propsBlocks ? "block" : "item";
        List<BrowserList.Entry> entries = new ArrayList<>();
        for (GameState.Entry e : GameState.entries(reg)) {
            int c = e.id().indexOf(':');
            // An id with no colon is grouped under the "minecraft" namespace.
            String ns = c < 0 ? "minecraft" : e.id().substring(0, c);
            // An empty icon stack has no useful name, so the raw id is used as the label.
            String label = e.icon().isEmpty() ? e.id() : e.icon().getHoverName().getString();
            entries.add(new BrowserList.Entry(e.id(), label, ns, e.icon(), mg.contains(e.id())));
        }
        list.setEntries(entries);
    }

    private Button seg(String text, Runnable action) {
        Button b = new Button().setText(text).setOnClick(e -> action.run());
        b.layout(l -> l.flexGrow(1));
        return b;
    }

    private void setBlocks(boolean blocks) {
        // Clicking the active segment does nothing, so the list and selection are left alone.
        if (Prefs.propsBlocks == blocks) return;
        Prefs.propsBlocks = blocks;
        Prefs.save();
        // The list resets before the rebuild, and the selection is cleared last, after the new
        // registry is shown.
        list.reset();      // fresh registry
        syncToggle();
        refreshList();
        onSelect.accept("");   // clear the selection
    }

    private void syncToggle() {
        itemsBtn.removeClass("seg-active");
        blocksBtn.removeClass("seg-active");
        (Prefs.propsBlocks ? blocksBtn : itemsBtn).addClass("seg-active");
    }
}
