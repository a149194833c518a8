/*
 * Builds a fresh read-only dialog for one queued operation, with the op's summary on top and a
 * scrolling list of output lines below it. lines() chooses the content: a bulk recipe removal
 * lists its filter label followed by the recipe ids, and any other op shows its serializer output
 * split into lines. When there is no output, the list shows a single placeholder row. Long outputs
 * are cut at MAX_SHOWN rows and end with a count of the rows left out.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.BulkRemoveRecipes;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeFilter;
import dev.pellatec.kubejsstudio.core.serializer.DatapackSerializer;
import dev.pellatec.kubejsstudio.core.serializer.KubeJSSerializer;

import java.util.ArrayList;
import java.util.List;

/** Read-only modal showing the output a queued op will produce. A new dialog is
  * built on each open. */
public final class OpDetailsDialog {

    /**
     * For example, 250 lines show as 200 rows followed by a "+50 more" row.
     */
    private static final int MAX_SHOWN = 200;

    public static void show(UIElement host, Operation op) {
        Dialog dialog = new Dialog();
        dialog.setTitle("Queued change");
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        // Fixed overlay width. The list below has a fixed height of 110 and scrolls to fit its
        // content.
        dialog.overlay.layout(l -> l.width(360));
        TextElement head = new Label().setText(op.summary(), false);
        head.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        head.layout(l -> l.widthPercent(100));
        dialog.addContent(head);
        List<String> lines = lines(op);
        ScrollerView list = new ScrollerView();
        list.layout(l -> l.widthPercent(100).height(110));
        list.viewContainer.layout(l -> l.gapAll(2));
        list.addClass("list-inset");
        // The list is empty only when output() returned null, because a bulk removal always adds
        // at least its filter line.
        if (lines.isEmpty()) {
            list.addScrollViewChild(line("This change is applied by deleting files, so it has no output to show", "muted"));
        } else {
            int shown = Math.min(lines.size(), MAX_SHOWN);
            for (int i = 0; i < shown; i++) list.addScrollViewChild(line(lines.get(i), "muted"));
            if (lines.size() > shown) {
                list.addScrollViewChild(line("+" + (lines.size() - shown) + " more", "muted"));
            }
        }
        dialog.addContent(list);
        dialog.addButton(new Button().setText("Close").setOnClick(e -> dialog.close()).addClass("primary-button"));
        dialog.show(host);
    }

    private static List<String> lines(Operation op) {
        List<String> out = new ArrayList<>();
        // a bulk delete shows the filter that selected its recipes, followed by their ids
        if (op instanceof BulkRemoveRecipes b) {
            out.add("Filter: " + RecipeFilter.label(b.terms()));
            out.addAll(b.ids());
            return out;
        }
        String text = output(op);
        // split without a limit drops trailing empty strings, so a final newline adds no blank
        // row.
        if (text != null) out.addAll(List.of(text.split("\n")));
        return out;
    }

    /** KubeJS preview for KubeJS ops, datapack output for ops the datapack serializer
      * supports, otherwise (or on a serializer error) null. */
    private static String output(Operation op) {
        try {
            // KubeJS ops always get the KubeJS preview. Other ops are first checked with
            // supports(), and the datapack content is serialized only for ops that pass.
            if (op.backend() == Backend.KUBEJS) return KubeJSSerializer.preview(op);
            DatapackSerializer datapack = new DatapackSerializer();
            return datapack.supports(op) ? datapack.serialize(op).content() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Label line(String text, String clazz) {
        Label label = new Label();
        label.setText(text, false);
        label.addClass(clazz);
        // HIDE keeps every output line on a single row instead of wrapping it.
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        label.layout(l -> l.widthPercent(100));
        return label;
    }

    private OpDetailsDialog() {
    }
}
