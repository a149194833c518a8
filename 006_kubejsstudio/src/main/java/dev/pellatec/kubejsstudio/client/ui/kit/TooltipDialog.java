/*
 * Edits the tooltip lines for one target: one row per line, each with an anchor selector, a line
 * number shown only for the Line anchor, a text field and a delete button. Every edit, add, delete
 * or reorder calls refresh, which turns the rows into TooltipLines, redraws the preview over the
 * already applied lines and updates the unknown-tag warning. The rows list and the scroller's
 * children are kept in the same order, and drag events on a row's handle swap neighbouring rows in
 * both. Save closes the dialog and hands the collected lines to onSave. The split ratio and dialog
 * size are written back to Prefs when changed.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.intel.EtaSyntax;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.compat.eta.Eta;
import dev.pellatec.kubejsstudio.core.op.TooltipLine;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Multi-line tooltip editor: each line is an anchor (Top/Name/Attributes/Line/End) plus text, with
 * grab-and-drag reordering driven by dragSourceUpdate. Lang key lines are added as translations. */
public final class TooltipDialog {
    /**
     * Model order of the rows, which collect reads. It must match the child order in the scroller,
     * so addRow and moveNeighbor always update both.
     */
    private final List<Row> rows = new ArrayList<>();
    private final ScrollerView scroller = new ScrollerView();
    private final TooltipPreview preview = new TooltipPreview();
    /** Status under the row list — unknown Embers Text tags. */
    private final Label warn = new Label();
    /**
     * Both fields are passed unchanged to the preview on every refresh; applied lines are dropped
     * from the base tooltip so a note already in effect is not drawn twice.
     */
    private final String targetId;
    private final List<TooltipLine> applied;
    /**
     * Row whose handle received mouseDown; null outside a drag gesture, so dragTo then does
     * nothing.
     */
    private Row dragging;

    /**
     * Building the dialog also shows it. onSave runs only from the Save button, never on Cancel.
     */
    public static void show(UIElement host, String targetId, List<TooltipLine> current,
                            List<TooltipLine> applied, Consumer<List<TooltipLine>> onSave) {
        new TooltipDialog(host, targetId, current, applied, onSave);
    }

    private TooltipDialog(UIElement host, String targetId, List<TooltipLine> current,
                          List<TooltipLine> applied, Consumer<List<TooltipLine>> onSave) {
        this.targetId = targetId;
        this.applied = applied;

        Dialog dialog = new Dialog();
        dialog.setTitle("Tooltip: " + targetId);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        // Split: line editor (left) + live preview (right, draggable divider).
        scroller.layout(l -> l.flex(1f).widthPercent(100f));
        scroller.addClass("list-inset");
        scroller.viewContainer(c -> c.layout(l -> l.paddingAll(4)));

        // addRow appends, so the new row is the last element of rows and its text field gets
        // focus.
        Button add = new Button().setText("+ Add line").setOnClick(e -> {
            addRow(new TooltipLine("", TooltipLine.Anchor.END));
            rows.get(rows.size() - 1).text.focus();
            refresh();
        });
        add.layout(l -> l.flexShrink(0f).alignSelf(AlignItems.FLEX_START));

        // Muted usage hint; the markup note only appears when Embers Text is loaded.
        TextElement hint = new Label().setText(
                "One line per row; drag the handle to reorder. A lang key line like tooltip.mymod.thing "
                        + "is added as a translation." + (Eta.loaded() ? " Embers Text markup renders in the tooltip." : ""), false);
        hint.addClass("muted");
        hint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        hint.layout(l -> l.widthPercent(100f));

        warn.setText("");
        warn.addClass("diff-del");
        warn.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        warn.layout(l -> l.widthPercent(100f));

        // Column: scrolling row list, add button, hint and status.
        UIElement left = new UIElement().layout(l -> {
            l.flex(1f);
            l.heightPercent(100f);
            l.flexDirection(FlexDirection.COLUMN);
            l.gapAll(4f);
        });
        left.addChildren(scroller, add, hint, warn);

        preview.addClass("list-inset");
        // The stored split is clamped to 30..90 before use, so a saved 95 opens at 90 and 10 opens
        // at 30. Drag results are rounded before saving.
        UIElement split = CollapsibleSplit.horizontal(left, preview,
                Math.max(30, Math.min(90, Prefs.tooltipSplit)), 30, false,
                p -> {
                    Prefs.tooltipSplit = Math.round(p);
                    Prefs.save();
                });
        split.layout(l -> l.flex(1f).widthPercent(100f));
        dialog.addContent(split);

        // Guarantees at least one row, so a target with no lines opens with an empty END row. The
        // refresh then fills the preview before the dialog is shown.
        for (TooltipLine line : current) addRow(line);
        if (rows.isEmpty()) addRow(new TooltipLine("", TooltipLine.Anchor.END));
        refresh();

        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        // collect still reads the row widgets after close, so the order of these two calls does
        // not affect the saved list.
        dialog.addButton(new Button().setText("Save").setOnClick(e -> {
            dialog.close();
            onSave.accept(collect());
        }).addClass("primary-button"));

        // The initial size comes from the saved Prefs values, alongside fixed sizes and fractions
        // of the current view. Each resize stores width and height and saves.
        DialogResizer.attach(dialog, 480, 240,
                Math.round(StudioUi.viewWidth() * 0.85f), Math.round(StudioUi.viewHeight() * 0.75f),
                Prefs.tooltipEditW, Prefs.tooltipEditH,
                wh -> {
                    Prefs.tooltipEditW = wh[0];
                    Prefs.tooltipEditH = wh[1];
                    Prefs.save();
                });
        dialog.show(host);
    }

    /** One editable tooltip line plus its removal control. */
    private final class Row {
        final UIElement el = new UIElement();
        final WrapField text = new RawWrapField();
        final Selector<String> pos = new Selector<>();
        final TextField num = new TextField();

        Row(TooltipLine line) {
            TextElement handle = new Label().setText("\u2261"); // drag handle
            handle.addClass("muted");
            handle.textStyle(s -> s.adaptiveWidth(true));
            handle.layout(l -> l.flexShrink(0f));
            // mouseDown starts a drag; dragSourceUpdate then reports the pointer for the whole
            // gesture, which drives the row reordering below.
            handle.setAllowHitTest(true);
            // dragging is set before startDrag so the first dragSourceUpdate already finds this
            // row. Stopping propagation keeps the press from reaching the parent elements.
            handle.addEventListener("mouseDown", e -> {
                dragging = this;
                handle.startDrag(null, null);
                e.stopPropagation();
            });
            handle.addEventListener("dragSourceUpdate", e -> dragTo(e.y));
            // Clearing dragging ends reordering; any later update events return early in dragTo.
            handle.addEventListener("dragEnd", e -> dragging = null);

            // Candidates render as plain text.
            pos.setCandidateUIProvider(UIElementProvider.text(v -> Component.literal(v == null ? "" : v)));
            List<String> labels = new ArrayList<>();
            for (TooltipLine.Anchor a : TooltipLine.Anchor.values()) labels.add(a.label);
            pos.setCandidates(labels);
            pos.setValue(line.at().label, false);
            pos.layout(l -> l.width(120f).flexShrink(0f));
            pos.setOnValueChanged(v -> {
                // Hiding the number field only changes display; its value is still read by line()
                // for every anchor.
                num.setDisplay(anchor() == TooltipLine.Anchor.LINE);
                refresh();
            });

            // Input is limited to integers 0..999, but the field can still be empty, which line()
            // turns into 0.
            num.setNumbersOnlyInt(0, 999);
            num.setValue(String.valueOf(line.line()), false);
            num.layout(l -> l.width(30f).flexShrink(0f));
            num.setDisplay(line.at() == TooltipLine.Anchor.LINE);
            num.setTextResponder(v -> refresh());

            text.setText(line.text());
            text.layout(l -> l.flex(1f));
            text.setOnChanged(TooltipDialog.this::refresh);

            // Removes the row from both the model and the view. Deleting every row is allowed;
            // collect then yields an empty list.
            Button del = new Button().setText("x").setOnClick(e -> {
                rows.remove(this);
                el.getParent().removeChild(el);
                refresh();
            });
            del.layout(l -> l.flexShrink(0f));

            el.layout(l -> {
                l.widthPercent(100f);
                l.flexDirection(FlexDirection.ROW);
                l.alignItems(AlignItems.CENTER);
                l.gapAll(4f);
                l.marginBottom(3f); // breathing room between rows
            });
            el.addChildren(handle, pos, num, text, del);
        }

        /**
         * Maps the selector's label back to the enum by label equality; a null or unmatched value
         * falls back to END.
         */
        TooltipLine.Anchor anchor() {
            for (TooltipLine.Anchor a : TooltipLine.Anchor.values()) {
                if (a.label.equals(pos.getValue())) return a;
            }
            return TooltipLine.Anchor.END;
        }

        TooltipLine line() {
            int n = 0;
            try { n = Integer.parseInt(num.getValue().strip()); } catch (NumberFormatException ignored) { /* non-numeric — 0 */ }
            return new TooltipLine(text.getText(), anchor(), n);
        }

        /**
         * Vertical midpoint of the row, compared against the pointer y that dragTo receives.
         */
        float centerY() {
            return el.getPositionY() + el.getSizeHeight() / 2f;
        }
    }

    /**
     * Appending to rows and to the scroller together keeps index i in rows aligned with the i-th
     * row element.
     */
    private void addRow(TooltipLine line) {
        Row row = new Row(line);
        rows.add(row);
        scroller.addScrollViewChild(row.el);
    }

    /** Moves the dragged row toward the pointer, swapping with each neighbour whose centre the
     * pointer has crossed. */
    private void dragTo(float y) {
        if (dragging == null) return;
        // Example: row centres at 10, 30 and 50, dragging index 2 with y = 25. 25 < 30 swaps it to
        // index 1; 25 < 10 is false, so it stops there. The second loop cannot then move it back
        // down.
        int idx = rows.indexOf(dragging);
        while (idx > 0 && y < rows.get(idx - 1).centerY()) {
            moveNeighbor(idx, idx - 1);
            idx--;
        }
        while (idx < rows.size() - 1 && y > rows.get(idx + 1).centerY()) {
            moveNeighbor(idx, idx + 1);
            idx++;
        }
    }

    /** Swap the row at {@code from} with the row at {@code to} ({@code to} is the neighbour
     * above or below), updating both the flex order and the model. */
    private void moveNeighbor(int from, int to) {
        Row drag = rows.get(from);
        Row other = rows.get(to);
        rows.set(to, drag);
        rows.set(from, other);
        // After removing other, drag's child index shifts. Moving up ([A,B], drag B): removing A
        // gives [B], and inserting at 0+1 gives [B,A]. Moving down ([A,B], drag A): removing B
        // gives [A], and inserting at 0 gives [B,A].
        UIElement parent = drag.el.getParent();
        parent.removeChild(other.el);
        parent.addChildAt(other.el, parent.getChildren().indexOf(drag.el) + (to < from ? 1 : 0));
        refresh();
    }

    /** Canonicalize: an all-blank note collapses to "remove the note" (empty list). */
    private List<TooltipLine> collect() {
        // Blank rows are kept as long as one row has text, so ["", "x"] saves both lines. Only an
        // all-blank set becomes the empty list.
        List<TooltipLine> out = new ArrayList<>();
        boolean any = false;
        for (Row row : rows) {
            TooltipLine line = row.line();
            out.add(line);
            if (!line.text().isBlank()) any = true;
        }
        return any ? out : List.of();
    }

    /** Re-render the preview from the current (unsaved) line set, over the base tooltip. */
    private void refresh() {
        // The preview and warning use the same unsaved line set, with the canonical empty list
        // when every row is blank.
        List<TooltipLine> lines = collect();
        preview.update(targetId, lines, applied);
        warn.setText(unknownTags(lines), false);
    }

    /** Warning for the first unknown Embers Text opening tag in any line's text. Empty when
     * Embers Text is absent or every tag resolves. */
    private static String unknownTags(List<TooltipLine> lines) {
        // Only the first unknown opening tag is reported; closing tags are skipped, so an unknown
        // closing tag alone gives no warning.
        if (!Eta.loaded()) return "";
        for (TooltipLine line : lines) {
            for (EtaSyntax.Tag t : EtaSyntax.tags(line.text())) {
                if (!t.closing() && !Eta.known(t.name())) return "Unknown Embers Text tag: <" + t.name() + ">";
            }
        }
        return "";
    }
}
