/*
 * Builds a modal review dialog: a scrolled list of removals followed by, for each file, its path
 * and a line diff from DiffLines coloured by kind. Back closes the dialog; Apply closes it and
 * then runs the confirmation callback. Its size comes from and is saved to Prefs through
 * DialogResizer.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;

import java.util.List;

/** A confirmation dialog listing removals and per-file line diffs before they are applied. */
public final class DiffDialog {
    /**
     * One file's proposed change; both texts are split into lines and diffed when the dialog is
     * shown.
     */
    public record FileDiff(String path, String oldText, String newText) {}

    public static void show(UIElement host, List<String> resets, List<FileDiff> diffs, Runnable onConfirm) {
        Dialog dialog = new Dialog();
        dialog.setTitle("Review changes");
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);

        ScrollerView scroller = new ScrollerView();
        scroller.layout(l -> {
            l.widthPercent(100);
            l.heightPercent(100);
        });
        scroller.addClass("list-inset");
        // The "removals" heading appears only when there is at least one reset to list.
        if (!resets.isEmpty()) scroller.addScrollViewChild(diffLine("removals", "muted"));
        for (String reset : resets) scroller.addScrollViewChild(diffLine("- " + reset, "diff-del"));
        for (FileDiff fd : diffs) {
            scroller.addScrollViewChild(diffLine(fd.path(), "accent"));
            // Both texts are split with String.lines(), so line terminators are dropped before
            // diffing.
            for (DiffLines.Line line : DiffLines.diff(fd.oldText().lines().toList(), fd.newText().lines().toList())) {
                String clazz = switch (line.kind()) {
                    case ADD -> "diff-add";
                    case DEL -> "diff-del";
                    case SAME -> "muted";
                };
                scroller.addScrollViewChild(diffLine(prefix(line.kind()) + line.text(), clazz));
            }
        }
        dialog.addContent(scroller);
        dialog.addButton(new Button().setText("Back").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText("Apply").setOnClick(e -> {
            // The dialog closes before onConfirm runs, so the callback starts with the dialog
            // already gone.
            dialog.close();
            onConfirm.run();
        }).addClass("primary-button"));
        // Minimum 320x240, first opened at 75% by 70% of the view, and any real resize is written
        // back to Prefs and saved.
        DialogResizer.attach(dialog, 320, 240,
            Math.round(StudioUi.viewWidth() * 0.75f), Math.round(StudioUi.viewHeight() * 0.70f),
            Prefs.diffW, Prefs.diffH, wh -> { Prefs.diffW = wh[0]; Prefs.diffH = wh[1]; Prefs.save();});
        // Must come after attach(), which turns click-outside closing on; turning it off here
        // means only Back or Apply dismiss the review.
        dialog.setClickOutsideClose(false);
        dialog.show(host);
    }

    private static Label diffLine(String text, String clazz) {
        Label label = new Label();
        label.setText(text, false);
        label.addClass(clazz);
        label.textStyle(s -> s.adaptiveWidth(true));
        return label;
    }

    private static String prefix(DiffLines.Kind kind) {
        return switch (kind) {
            case ADD -> "+ ";
            case DEL -> "- ";
            // Unchanged lines get two spaces so their text lines up with the "+ " and "- " lines.
            case SAME -> "  ";
        };
    }

    private DiffDialog() {}
}
