package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import java.util.List;

/**
 * Issue list dialog: a lead line, the scrollable list of issues, and up to three exits — Edit
 * (just closes), Revert, and an action button. Callers pass null for an exit they don't support;
 * Edit is always present and takes the primary style when there is no action button.
 */
public final class IssueDialog {
    /** Issues listed before the "+N more" summary line. */
    private static final int MAX_SHOWN = 12;

    private IssueDialog() {}

    /**
     * @param onForce run by the action button (null to omit it)
     * @param onRevert run by the Revert button (null to omit it)
     */
    public static void show(UIElement host, String title, String lead, List<String> issues,
                            String action, Runnable onForce, Runnable onRevert) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title);
        // Clicking outside closes the dialog without running either callback, the same as Edit.
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        dialog.overlay.layout(l -> l.width(340));

        TextElement head = new Label().setText(lead, false);
        head.addClass("muted");
        head.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        head.layout(l -> l.widthPercent(100));
        dialog.addContent(head);

        ScrollerView list = new ScrollerView();
        // Fixed height of 90, so long issue lists scroll instead of growing the dialog.
        list.layout(l -> l.widthPercent(100).height(90));
        list.viewContainer.layout(l -> l.gapAll(2));
        list.addClass("list-inset");
        // With 15 issues, 12 lines are shown followed by "+3 more".
        int shown = Math.min(issues.size(), MAX_SHOWN);
        for (int i = 0; i < shown; i++) {
            list.addScrollViewChild(line(issues.get(i), "diff-del"));
        }
        if (issues.size() > shown) {
            list.addScrollViewChild(line("+" + (issues.size() - shown) + " more", "muted"));
        }
        dialog.addContent(list);

        Button edit = new Button().setText("Edit").setOnClick(e -> dialog.close());
        // Edit takes the primary style only when there is no action button.
        if (onForce == null) edit.addClass("primary-button");
        dialog.addButton(edit);
        if (onRevert != null) {
            // The dialog closes first, then the callback runs.
            dialog.addButton(new Button().setText("Revert").setOnClick(e -> {
                dialog.close();
                onRevert.run();
            }));
        }
        if (onForce != null) {
            dialog.addButton(new Button().setText(action).setOnClick(e -> {
                dialog.close();
                onForce.run();
            }).addClass("primary-button"));
        }

        dialog.show(host);
    }

    private static Label line(String text, String clazz) {
        Label label = new Label();
        label.setText(text, false);
        label.addClass(clazz);
        label.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        label.layout(l -> l.widthPercent(100));
        return label;
    }
}
