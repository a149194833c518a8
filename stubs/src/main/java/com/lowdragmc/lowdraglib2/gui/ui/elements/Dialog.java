// Stand-in for LDLib2's modal dialog: a backdrop holding a panel with title bar, content and buttons; show/close add it to and remove it from the UI root.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.vfyjxf.taffy.style.TaffyDimension;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public class Dialog extends UIElement {
    public final UIElement overlay = new UIElement();
    public final UIElement titleBar = new UIElement();
    public final UIElement contentContainer = new UIElement();
    public final UIElement buttonContainer = new UIElement();
    private final Label title = new Label();
    private boolean clickOutsideClose;
    @Nullable
    private Runnable onClose;

    public Dialog() {
        titleBar.addChild(title);
        overlay.addChildren(titleBar, contentContainer, buttonContainer);
        addChild(overlay);
        // A press on the backdrop itself, outside the panel, closes the dialog when allowed.
        addEventListener("mouseDown", event -> {
            if (clickOutsideClose && event.target == this) {
                close();
            }
        });
    }

    /** A dialog with a title, a message and a button that closes it; shown on the open UI screen, if any. */
    public static Dialog showNotification(String title, String message, @Nullable Runnable onClose) {
        Dialog dialog = new Dialog();
        dialog.setTitle(title);
        dialog.addContent(new Label().setText(message, false));
        dialog.addButton(new Button().setText("OK").setOnClick(event -> dialog.close()));
        dialog.setOnClose(onClose);
        if (Minecraft.getInstance().screen instanceof ModularUIScreen screen) {
            dialog.show(screen.getModularUI().getRoot());
        }
        return dialog;
    }

    public Dialog setTitle(String title) {
        this.title.setText(title);
        return this;
    }

    public Dialog addContent(UIElement content) {
        contentContainer.addChild(content);
        return this;
    }

    public Dialog addButton(UIElement button) {
        buttonContainer.addChild(button);
        return this;
    }

    public Dialog setClickOutsideClose(boolean clickOutsideClose) {
        this.clickOutsideClose = clickOutsideClose;
        return this;
    }

    public Dialog setAutoClose(boolean autoClose) {
        return this;
    }

    public Dialog setOnClose(@Nullable Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    /** Adds the dialog on top of the root of {@code host}'s UI (the top of its tree when it has no UI). */
    public void show(UIElement host) {
        ModularUI ui = host.getModularUI();
        UIElement root = host;
        if (ui != null) {
            root = ui.getRoot();
        } else {
            while (root.getParent() != null) {
                root = root.getParent();
            }
        }
        root.addChild(this);
    }

    /** The width of the dialog's panel. */
    public Dialog width(TaffyDimension width) {
        return this;
    }

    /** Adds the dialog on top of {@code ui}'s root. */
    public void show(ModularUI ui) {
        show(ui.getRoot());
    }

    /** Removes the dialog from the tree and runs the close callback once. */
    public void close() {
        UIElement parent = getParent();
        if (parent == null) {
            return;
        }
        parent.removeChild(this);
        if (onClose != null) {
            onClose.run();
        }
    }
}
