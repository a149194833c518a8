/*
 * Shows a catalogue's type keys as a searchable list of rows, each with its icon and name. Typing
 * in the search bar only sets a dirty flag, and a tick listener rebuilds the list, so several
 * keystrokes within one tick cause one rebuild. Clicking a row closes the layer and then hands
 * that type to the callback; cancel and back just close it.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * Picks one type of a catalogue (tasks, rewards, conditions, triggers, content blocks): a
 * searchable list of the types with their icons and names. A click picks.
 */
public final class TypePicker extends Layer {
    private final Map<String, List<EditorSchema.Field>> types;
    private final Consumer<String> onPick;
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
    private final Label total = new Label();
    private final Label empty = new Label();
    /**
     * Set by the search bar's callback and cleared at the start of rebuild.
     */
    private boolean dirty;

    public TypePicker(Component title, Map<String, List<EditorSchema.Field>> types, Consumer<String> onPick) {
        super("eq_layer_centered", title);
        this.types = types;
        this.onPick = onPick;
        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        bar.addChild(RefPicker.counter(total));
        body.addChildren(bar, RefPicker.results(RefPicker.list(list, this::row), empty, "embersquesting.editor.empty.types"));
        footer.addChild(JsonForm.button("embersquesting.editor.cancel", this::pop));
        size(360);
        list.layout(l -> l.height(room(220, 120)));
        rebuild();
        addEventListener("tick", e -> {
            if (dirty) rebuild();
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        // Focus is given after the dialog is shown, so typing goes straight into the search field.
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        pop();
    }

    private void rebuild() {
        dirty = false;
        // An empty needle keeps every type; otherwise a type stays when its key or its lower-cased
        // display name contains the needle. The order follows the map's key iteration order.
        String needle = search.getText().trim().toLowerCase(Locale.ROOT);
        List<String> shown = types.keySet().stream()
                .filter(type -> needle.isEmpty() || type.contains(needle)
                        || name(type).getString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        list.setItems(shown);
        total.setText(RefPicker.count("embersquesting.editor.count.types", shown.size()));
        // The list and the empty-results label swap, so exactly one of them is displayed.
        list.setDisplay(!shown.isEmpty());
        empty.setDisplay(shown.isEmpty());
    }

    private UIElement row(String type) {
        UIElement row = RefPicker.row(new ItemStackTexture(EditorSchema.icon(type)), name(type), Component.empty(), type);
        row.setId("eq_type_" + type);
        row.addEventListener("mouseClick", e -> {
            // The layer is popped before the callback runs.
            pop();
            onPick.accept(type);
        });
        return row;
    }

    /** Content blocks are named by the content editor, the other catalogues by their prefix. */
    private Component name(String type) {
        // This is an identity check, so only the CONTENTS map itself gets the content editor's
        // names; an equal copy of it would use the translation prefix.
        return types == EditorSchema.CONTENTS ? ContentEditor.name(type)
                : Component.translatable(EditorSchema.names(types) + type);
    }
}
