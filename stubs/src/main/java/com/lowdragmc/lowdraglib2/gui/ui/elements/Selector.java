// Stand-in for LDLib2's drop-down selector: keeps its candidates and value; a click opens the options on the UI root, a click on one selects it.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class Selector<T> extends UIElement {
    private static final String DIALOG_CLASS = "__selector_dialog__";

    private final List<T> candidates = new ArrayList<>();
    private final UIElement preview = new UIElement();
    private UIElementProvider<T> candidateUIProvider = value -> new Label().setText(String.valueOf(value), false);
    @Nullable
    private T value;
    @Nullable
    private Consumer<T> onValueChanged;
    @Nullable
    private UIElement dialog;

    public Selector() {
        addChild(preview);
        addEventListener("mouseClick", event -> {
            if (dialog != null && dialog.getParent() != null) {
                closeDialog();
            } else {
                open();
            }
        });
    }

    public Selector<T> setCandidates(List<T> candidates) {
        this.candidates.clear();
        this.candidates.addAll(candidates);
        return this;
    }

    public Selector<T> setCandidateUIProvider(UIElementProvider<T> candidateUIProvider) {
        this.candidateUIProvider = candidateUIProvider;
        updatePreview();
        return this;
    }

    public Selector<T> setOnValueChanged(@Nullable Consumer<T> onValueChanged) {
        this.onValueChanged = onValueChanged;
        return this;
    }

    /** Sets the value; the change callback runs only when {@code notify} is true. */
    public Selector<T> setValue(@Nullable T value, boolean notify) {
        this.value = value;
        updatePreview();
        if (notify && onValueChanged != null) {
            onValueChanged.accept(value);
        }
        return this;
    }

    /** Selects {@code value} and tells the change callback. */
    public Selector<T> setSelected(@Nullable T value) {
        return setValue(value, true);
    }

    public Selector<T> setSelected(@Nullable T value, boolean notify) {
        return setValue(value, notify);
    }

    @Nullable
    public T getValue() {
        return value;
    }

    private void updatePreview() {
        preview.clearAllChildren();
        preview.addChild(candidateUIProvider.createUI(value));
    }

    /** Opens the options list on the UI root and focuses it; losing the focus closes it. */
    private void open() {
        ModularUI ui = getModularUI();
        if (ui == null) {
            return;
        }
        UIElement list = new UIElement();
        list.addClass(DIALOG_CLASS);
        list.setFocusable(true);
        for (T candidate : candidates) {
            UIElement option = new UIElement();
            option.addChild(candidateUIProvider.createUI(candidate));
            option.addEventListener("mouseClick", event -> {
                closeDialog();
                setValue(candidate, true);
            });
            list.addChild(option);
        }
        list.addEventListener("blur", event -> {
            if (dialog == list) {
                closeDialog();
            }
        });
        dialog = list;
        ui.getRoot().addChild(list);
        list.focus();
    }

    private void closeDialog() {
        UIElement list = dialog;
        dialog = null;
        if (list != null && list.getParent() != null) {
            list.getParent().removeChild(list);
        }
    }
}
