package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.kubejsstudio.client.files.Snippets;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a themed {@link FilterDropdown} of snippets at the editor's caret; picking one
 * inserts its body into the editor.
 */
public final class SnippetPalette {

    private SnippetPalette() {}

    /** Opens the palette at the editor's caret. */
    public static void open(UIElement anchor, StudioEditor editor) {
        if (editor == null) return;
        ModularUI mui = anchor.getModularUI();
        // If the anchor is not attached to a UI, nothing opens.
        if (mui == null) return;
        // The dropdown is hosted on the root element, so its position is taken relative
        // to the root's content box.
        UIElement host = mui.ui.rootElement;
        List<Snippets.Snippet> snippets = Snippets.load();
        List<FilterDropdown.Item> items = new ArrayList<>();
        for (Snippets.Snippet s : snippets) {
            items.add(new FilterDropdown.Item(s.name(), () -> {
                editor.insertSnippet(s.body());
                // Focus returns to the editor after the insert, so typing can continue.
                editor.focus();
            }));
        }
        int lh = Math.round(editor.lineHeight());
        float x = editor.caretScreenX() - host.getContentX();
        // The dropdown opens one line plus 2 px below the caret, converted to root-relative
        // coordinates.
        float y = editor.caretScreenY() + lh + 2 - host.getContentY();
        FilterDropdown.open(host, x, y, items);
    }
}
