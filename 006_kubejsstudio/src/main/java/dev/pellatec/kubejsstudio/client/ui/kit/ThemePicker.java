/*
 * Shows a modal dialog listing the palettes from Palettes.list() in a fixed-height virtual
 * scroller, with one row per palette built by row. A left mouse-down on a row goes straight to
 * apply, or first through a discard confirmation when FilesUi reports dirty buffers. apply selects
 * the palette, stores its id in Settings.theme, saves settings and runs the caller's reopen
 * callback. The list re-derives its visible rows only when the viewport's content height changes
 * to a new positive value, which lastViewportH tracks. Each show call builds a fresh picker, so no
 * state carries between openings.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.screen.FilesUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palettes;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

/**
 * Theme chooser dialog: a virtual list of the available palettes, capped at 60% screen height. Picking one saves
 * it and reopens the caller; with unsaved edits open, a confirmation is asked first.
 */
public final class ThemePicker {

    /**
     * Used both as the scroller's item-height estimate in FIXED mode and as each row's layout
     * height, so changing it changes both together.
     */
    private static final int ROW_H = 16;

    private final Runnable reopen;
    private final VirtualScrollerView<Palettes.Entry> list = new VirtualScrollerView<>();
    private Dialog dialog;
    private UIElement host;
    /**
     * Starts at -1 so the first positive viewport height always differs from it and triggers a
     * refresh.
     */
    private float lastViewportH = -1f;

    private ThemePicker(Runnable reopen) { this.reopen = reopen; }

    public static void show(UIElement host, Runnable reopen) {
        new ThemePicker(reopen).open(host);
    }

    private void open(UIElement host) {
        this.host = host;
        dialog = new Dialog();
        dialog.setTitle("Theme");
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> { l.width(220); l.heightPercent(60); });
        dialog.contentContainer.layout(l -> l.flex(1));

        list.virtualScrollerViewStyle(s -> s
                .itemHeightMode(VirtualItemHeightMode.FIXED)
                .estimatedItemHeight(ROW_H)
                .overscanPixels(48f));
        list.setItemUIProvider(this::row);
        list.layout(l -> l.flex(1).widthPercent(100));
        list.addClass("list-inset");
        // Refresh the visible rows whenever the viewport's layout changes.
        list.viewPort.addEventListener("layoutChanged", e -> onListLayout());
        dialog.addContent(list);

        dialog.addButton(new Button().setText("Done").setOnClick(e -> dialog.close())
                .addClass("primary-button"));
        list.setItems(Palettes.list());
        dialog.show(host);
    }

    private UIElement row(Palettes.Entry entry) {
        var el = new UIElement().layout(l -> {
            l.flexDirection(FlexDirection.ROW);
            l.alignItems(AlignItems.CENTER);
            l.widthPercent(100);
            l.height(ROW_H);
            l.gapAll(4);
            l.paddingLeft(4);
        }).addClass(entry.selected() ? "id-row-sel" : "id-row");
        var label = new Label().setText(entry.name());
        label.addClass(entry.selected() ? "id-selected" : "muted");
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.flexGrow(1).flexShrink(1));
        el.addChild(label);
        el.addEventListener("mouseDown", ev -> {
            // Only button 0, the primary button, picks a theme; other buttons fall through without
            // effect.
            if (ev.button != 0) return;
            if (FilesUi.hasDirtyBuffers()) confirmDiscard(entry);
            else apply(entry);
        });
        return el;
    }

    private void apply(Palettes.Entry entry) {
        Palettes.select(entry.id());
        // Reads the id back from Palettes.currentId() rather than using entry.id(), so the saved
        // setting is whatever id the palette registry ended up selecting.
        Settings.theme = Palettes.currentId();
        Settings.save();
        // The picker dialog is not closed here; redisplay is left to the caller's reopen callback.
        reopen.run();
    }

    private void confirmDiscard(Palettes.Entry entry) {
        ConfirmDialog.showDiscard(host, "Switch theme",
                "Switching theme reloads open files. Unsaved edits are kept. Continue?",
                "Continue", () -> apply(entry));
    }

    /** Viewport gained a new real height: re-derive the visible item set. */
    private void onListLayout() {
        float h = list.viewPort.getContentHeight();
        // Zero heights from layout passes before the viewport is sized are ignored, and repeats
        // are skipped: heights 0, 180, 180 give one refresh, at 180.
        if (h > 0 && h != lastViewportH) {
            lastViewportH = h;
            list.refreshVisibleItems();
        }
    }
}
