package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;

import dev.pellatec.embersquesting.client.ui.Confirm;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One page of the editor: a body the page fills and a footer for its buttons, shown as a dialog
 * over the quest screen and stacked by {@link EditorLayers}. Escape reaches {@link #back()}.
 */
public abstract class Layer extends UIElement {
    /** Room kept free between a layer and each screen edge. */
    private static final float MARGIN = 16;
    /** Height the dialog's title bar and the footer take from a layer. */
    private static final float CHROME = 72;
    /** Ticks a flashed element keeps its highlight. */
    private static final int FLASH = 10;

    protected final UIElement body = new UIElement().addClass("eq_layer_body");
    protected final UIElement footer = new UIElement().addClass("eq_layer_footer");
    private final Component title;
    @Nullable
    private Dialog dialog;
    /** The stack this layer is on; set by {@link EditorLayers#push}. */
    @Nullable
    EditorLayers layers;
    @Nullable
    private UIElement flashed;
    private int flashing;

    protected Layer(String cls, Component title) {
        this.title = title;
        addClass("eq_layer").addClass(cls);
        addChildren(body, footer);
        addEventListener("tick", e -> fade());
    }

    /** The page's main action button; the caller places it. */
    protected Button primary(String key, Runnable action) {
        Button button = JsonForm.button(key, action);
        button.addClass("eq_primary");
        return button;
    }

    /** A Cancel button: it closes the page, first asking to discard when {@code changed} says so. */
    protected Button cancel(BooleanSupplier changed) {
        return JsonForm.button("embersquesting.editor.cancel", () -> leave(changed));
    }

    /** Closes the page, behind a discard confirmation while it holds changes. */
    protected void leave(BooleanSupplier changed) {
        leave(changed, this::pop);
    }

    /** Runs {@code close}, behind a discard confirmation while the page holds changes. */
    protected void leave(BooleanSupplier changed, Runnable close) {
        ModularUI ui = getModularUI();
        if (!changed.getAsBoolean() || ui == null) {
            close.run();
            return;
        }
        Confirm.dialog(Component.translatable("embersquesting.editor.discard"),
                Component.translatable("embersquesting.editor.discard_confirm"),
                "embersquesting.editor.discard", close).show(ui);
    }

    /** Highlights an element for a moment, to point the author at it. */
    protected void flash(UIElement element) {
        if (flashed != null) flashed.removeClass("eq_flash");
        flashed = element;
        flashing = FLASH;
        element.addClass("eq_flash");
    }

    private void fade() {
        if (flashed != null && --flashing <= 0) {
            flashed.removeClass("eq_flash");
            flashed = null;
        }
    }

    /** Takes the page off the stack and the screen. */
    public void pop() {
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            shown.close();
        }
        if (layers != null) {
            EditorLayers from = layers;
            layers = null;
            from.remove(this);
        }
    }

    /** What Escape does on this page. */
    public abstract void back();

    /** Hides the footer, for pages whose actions sit in the body. */
    protected void noFooter() {
        footer.setDisplay(false);
    }

    /** Sets the page width, narrowed to fit the screen, and returns the width it got. */
    protected float size(float width) {
        float fit = Math.max(120, Math.min(width, screenWidth() - 2 * MARGIN));
        layout(l -> l.width(fit));
        return fit;
    }

    /** A height for a part of the page: {@code pref} when the screen has room, never below {@code min}. */
    protected float room(float pref, float min) {
        return Math.max(min, Math.min(pref, screenHeight() - 2 * MARGIN - CHROME));
    }

    /** Shows the page as a dialog over {@code ui}'s root. */
    public Dialog show(ModularUI ui) {
        Dialog shown = new Dialog();
        shown.setTitle(title.getString());
        shown.addClass("eq_layer_dialog");
        shown.addContent(this);
        shown.show(ui);
        dialog = shown;
        return shown;
    }

    /** The dialog showing this page, null while it is not shown. */
    @Nullable
    Dialog dialog() {
        return dialog;
    }

    private static int screenWidth() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    private static int screenHeight() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }
}
