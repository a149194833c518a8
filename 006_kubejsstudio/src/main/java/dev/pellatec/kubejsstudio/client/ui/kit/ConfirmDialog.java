package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import dev.pellatec.kubejsstudio.client.Settings;

/**
 * Builder for confirm dialogs. The Settings toggle gates only the
 * discard-unsaved-changes confirmation.
 */
public final class ConfirmDialog {

    private ConfirmDialog() {}

    /**
     * Gated discard-unsaved-changes confirm: shows the dialog unless the user has
     * turned off {@link Settings#confirmDiscard}, in which case it runs
     * {@code onConfirm} immediately.
     */
    public static void showDiscard(UIElement host, String title, String message,
                                   String action, Runnable onConfirm) {
        // With the setting off, the action runs at once and no dialog is built.
        if (!Settings.confirmDiscard) { onConfirm.run(); return; }
        show(host, title, message, action, onConfirm);
    }

    /** Builds and shows a confirm dialog over {@code host}; runs {@code onConfirm} only on the action. */
    public static void show(UIElement host, String title, String message, String action, Runnable onConfirm) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title);
        // Clicking outside dismisses like Cancel and does not run onConfirm.
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        // Fixed 280px width; the message wraps within it and its height adapts to the text.
        dialog.overlay.layout(l -> l.width(280));

        TextElement body = new Label().setText(message, false);
        body.addClass("muted");
        body.textStyle(t -> t.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        body.layout(l -> l.widthPercent(100));
        dialog.addContent(body);

        dialog.addButton(new Button().setText("Cancel").setOnClick(e -> dialog.close()));
        dialog.addButton(new Button().setText(action).setOnClick(e -> {
            // The dialog is closed before onConfirm runs, so the action always sees it gone.
            dialog.close();
            onConfirm.run();
        }).addClass("primary-button"));
        dialog.show(host);
    }
}
