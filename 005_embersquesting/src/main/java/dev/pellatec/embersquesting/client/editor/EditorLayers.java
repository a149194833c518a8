package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The stack of editor pages over one quest screen. The top page is the one the author works in;
 * Escape goes to its {@link Layer#back()} before the screen sees it.
 */
public final class EditorLayers {
    private final ModularUI ui;
    private final List<Layer> stack = new ArrayList<>();

    public EditorLayers(ModularUI ui) {
        this.ui = ui;
        // Captured at the root, so Escape reaches the top page wherever the focus sits.
        ui.getRoot().addEventListener("keyDown", e -> {
            if (e.keyCode == GLFW.GLFW_KEY_ESCAPE && !stack.isEmpty()) {
                e.stopPropagation();
                top().back();
            }
        }, true);
    }

    public boolean empty() {
        return stack.isEmpty();
    }

    /** Shows {@code layer} above the others. */
    public void push(Layer layer) {
        layer.layers = this;
        stack.add(layer);
        layer.show(ui);
    }

    /** The page on top, null when none is open. */
    @Nullable
    public Layer top() {
        return stack.isEmpty() ? null : stack.getLast();
    }

    /** The open pages, bottom first. */
    List<Layer> all() {
        return List.copyOf(stack);
    }

    void remove(Layer layer) {
        stack.remove(layer);
    }
}
