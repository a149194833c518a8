// Stand-in for LDLib2's progress bar: keeps its range, its progress and its label.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

public class ProgressBar extends UIElement {
    public final Label label = new Label();
    private float min;
    private float max = 1f;
    private float progress;

    public ProgressBar() {
        addChild(label);
    }

    public ProgressBar setRange(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ProgressBar setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    public ProgressBar label(Consumer<Label> builder) {
        builder.accept(label);
        return this;
    }
}
