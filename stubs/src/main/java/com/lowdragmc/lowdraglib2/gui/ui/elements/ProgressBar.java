// Stand-in for LDLib2's progress bar: keeps its label.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

public class ProgressBar extends UIElement {
    public final Label label = new Label();

    public ProgressBar() {
        addChild(label);
    }

    /**
     * Stub drops range and progress; LDLib2's bar keeps them.
     */
    public ProgressBar setRange(float min, float max) {
        return this;
    }

    public ProgressBar setProgress(float progress) {
        return this;
    }

    public ProgressBar label(Consumer<Label> builder) {
        builder.accept(label);
        return this;
    }
}
