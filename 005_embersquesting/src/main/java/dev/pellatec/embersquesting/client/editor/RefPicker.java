package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualItemHeightMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.Scrollers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Picks an id of one {@link RefField.Kind} from a searchable list.
 */
public class RefPicker extends Layer {

    private final RefField.Kind kind;
    private final Consumer<String> onPick;
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
    private final Button use;
    /**
     * Count of the listed results.
     */
    private final Label total = new Label();
    private final Label empty = new Label();
    private String selected;
    @Nullable
    private UIElement selectedRow;
    /**
     * Set when the search text changes; the next tick re-filters.
     */
    private boolean dirty;

    public RefPicker(RefField.Kind kind, String current, Consumer<String> onPick) {
        super("eq_layer_centered", Component.translatable(
                "embersquesting.editor.select_ref." + kind.name().toLowerCase(Locale.ROOT)));
        this.kind = kind;
        this.onPick = onPick;
        this.selected = current;
        // Advancement search reads a snapshot of titles, so it is taken once when the picker
        // opens. Titles that change while the picker is open are not seen until the next picker.
        if (kind == RefField.Kind.ADVANCEMENT) {
            Refs.snapshotAdvancements();
        }

        // Typing only marks the list dirty. Several keystrokes within one tick cost a single
        // search on the next tick.
        UIElement bar = bar(search, () -> dirty = true);
        bar.addChild(counter(total));

        body.addChildren(bar,
                header(false, "embersquesting.editor.column.name", null, "embersquesting.editor.field.id"),
                results(list(list, this::row), empty, "embersquesting.editor.empty.refs"));

        use = primary("embersquesting.editor.use", () -> use(selected));
        // An empty current id leaves nothing to use until a row is chosen.
        use.setActive(!current.isEmpty());
        footer.addChildren(
                JsonForm.button("embersquesting.editor.cancel", this::pop),
                use);

        size(480f);
        list.layout(l -> l.height(room(200f, 130f)));

        // The first fill runs at once rather than on a tick. With empty search text it keeps the
        // incoming selection.
        rebuild();
        addEventListener("tick", e -> {
            if (dirty) rebuild();
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        search.focus();
        return dialog;
    }

    /**
     * Escape is Cancel: abandoning a picker is not picking.
     */
    @Override
    public void back() {
        pop();
    }

    /**
     * Prefills the search field; the next tick re-filters.
     */
    public void search(String text) {
        search.setText(text, false);
        dirty = true;
    }

    /**
     * Re-runs the search and refills the list.
     */
    private void rebuild() {
        dirty = false;
        String typed = search.getText().trim();
        // A resolving id pins first: Refs.search caps its scan, and a pick the author still has
        // to scroll for is not a pick.
        List<String> ids = new ArrayList<>();
        // The typed text is pinned when it is well formed, even if nothing by that id exists yet.
        // Such a row then shows in red.
        if (!typed.isEmpty() && Refs.valid(kind, typed)) ids.add(typed);
        // The pinned id is skipped here so it is not listed twice. This allows up to one more row
        // than the search limit.
        Refs.search(kind, typed, id -> { if (!id.equals(typed)) ids.add(id); });
        // Never leave Use enabled on a row that is not rendered.
        if (!typed.isEmpty() && !ids.contains(selected)) {
            // When the selection falls back, it goes to the first row, which is the pinned typed
            // id when there is one.
            selected = ids.isEmpty() ? "" : ids.getFirst();
            use.setActive(!ids.isEmpty());
        }
        // The old rows die with setItems; drop the stale reference.
        selectedRow = null;
        list.setItems(ids);
        total.setText(count("embersquesting.editor.count.results", ids.size()));
        list.setDisplay(!ids.isEmpty());
        empty.setDisplay(ids.isEmpty());
    }

    /**
     * A result row for one id; ids that are not known show in red.
     */
    private UIElement row(String id) {
        UIElement row = row(Refs.texture(kind, id),
                Refs.known(kind, id) ? Refs.name(kind, id) : Component.literal(id).withStyle(ChatFormatting.RED),
                Component.empty(), id);
        // Rows are rebuilt whenever the list is refilled or scrolled back into view.
        // Re-highlighting here keeps selectedRow pointing at the live row for the selected id.
        if (id.equals(selected)) highlight(row);
        row.addEventListener("mouseClick", e -> {
            selected = id;
            use.setActive(true);
            highlight(row);
        });
        // Double-click picks that row's id directly, whatever was selected before.
        row.addEventListener("doubleClick", e -> use(id));
        return row;
    }

    /**
     * Moves the selection style to {@code row}.
     */
    private void highlight(UIElement row) {
        if (selectedRow != null) selectedRow.removeClass("eq_selected");
        selectedRow = row;
        row.addClass("eq_selected");
    }

    private void use(String id) {
        // The picker closes before the callback runs, so the callback never sees this layer still
        // open.
        pop();
        onPick.accept(id);
    }

    /**
     * The search bar, calling {@code onType} on every change.
     */
    static UIElement bar(TextField search, Runnable onType) {
        search.textFieldStyle(st -> st.placeholder(
                Component.translatable("embersquesting.editor.search").withStyle(ChatFormatting.GRAY)));
        search.setTextResponder(s -> onType.run());
        search.layout(l -> l.width(200f).flexShrink(1f).minWidth(80f));
        UIElement bar = new UIElement().addClass("eq_picker_bar");
        bar.addChild(search);
        return bar;
    }

    /**
     * Uses the {@code .one} key for a count of one.
     */
    static Component count(String key, int n) {
        // The count is passed as the argument either way. For example, 1 gives "<key>.one", while
        // 0 or 2 give "<key>".
        return Component.translatable(n == 1 ? key + ".one" : key, n);
    }

    /**
     * Styles {@code label} as the result count.
     */
    static Label counter(Label label) {
        label.addClass("eq_picker_count");
        label.addClass("eq_hint");
        return label;
    }

    /**
     * Results frame their content with an instruction when there is none to show; only one is ever shown.
     */
    static UIElement results(UIElement list, Label empty, String key) {
        empty.setText(Component.translatable(key));
        empty.addClass("eq_empty");
        // Hidden until a rebuild decides which of the two to show.
        empty.setDisplay(false);
        UIElement box = new UIElement().addClass("eq_results");
        box.addChildren(empty, list);
        return box;
    }

    /**
     * Column titles, classed like the row cells below them.
     */
    static UIElement header(boolean checks, String name, @Nullable String hint, String id) {
        UIElement header = new UIElement().addClass("eq_picker_header");
        if (checks) header.addClass("eq_checks");
        header.addChild(label(Component.translatable(name), "eq_picker_name"));
        if (hint != null) header.addChild(label(Component.translatable(hint), "eq_picker_hint"));
        header.addChild(label(Component.translatable(id), "eq_picker_id"));
        return header;
    }

    /**
     * Sets {@code list} up as a virtual list of fixed-height picker rows.
     */
    static <T> VirtualScrollerView<T> list(VirtualScrollerView<T> list, UIElementProvider<T> rows) {
        list.addClass("eq_picker_grid");
        // Every row is 20 high, so the scroller can place rows without measuring them.
        list.virtualScrollerViewStyle(s -> s.itemHeightMode(VirtualItemHeightMode.FIXED).estimatedItemHeight(20f));
        list.setItemUIProvider(rows);
        Scrollers.contain(list);
        return list;
    }

    /**
     * A picker row: icon, name, optional hint and id.
     */
    static UIElement row(IGuiTexture icon, Component name, Component hint, String id) {
        UIElement row = new UIElement().addClass("eq_picker_row");
        UIElement image = new UIElement().addClass("eq_ref_icon");
        image.style(s -> s.overlay(icon));
        row.addChildren(image, fit(name, "eq_picker_name"));
        // Rows with an empty hint have no hint cell, just as the header has none for a null hint.
        if (!hint.getString().isEmpty()) row.addChild(fit(hint, "eq_picker_hint"));
        row.addChild(fit(Component.literal(id), "eq_picker_id").addClass("eq_hint"));
        return row;
    }

    /**
     * A label with style class {@code cls} whose text is fitted by {@link Description#fit}.
     */
    private static Label fit(Component text, String cls) {
        Label label = new Label();
        label.addClass(cls);
        Description.fit(label, text, label);
        return label;
    }

    /**
     * A plain label with style class {@code cls}.
     */
    private static Label label(Component text, String cls) {
        Label label = new Label();
        label.setText(text);
        label.addClass(cls);
        return label;
    }
}
