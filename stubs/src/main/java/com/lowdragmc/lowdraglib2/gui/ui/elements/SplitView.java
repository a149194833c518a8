// Stand-in for LDLib2's split view: two pane containers and a divider percentage moved by dragging.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

public abstract class SplitView extends UIElement {
    public final UIElement first = new UIElement();
    public final UIElement second = new UIElement();
    private float percentage = 50f;
    private float minPercentage;
    private float maxPercentage = 100f;

    protected SplitView() {
        addChildren(first, second);
        addEventListener("dragSourceUpdate", this::onDragSourceUpdate);
    }

    /** Puts {@code content} in the first pane. */
    public SplitView first(UIElement content) {
        first.clearAllChildren();
        first.addChild(content);
        return this;
    }

    /** Puts {@code content} in the second pane. */
    public SplitView second(UIElement content) {
        second.clearAllChildren();
        second.addChild(content);
        return this;
    }

    /** Sets the first pane's share, clamped to the minimum and maximum. */
    public SplitView setPercentage(float percentage) {
        this.percentage = Math.max(minPercentage, Math.min(maxPercentage, percentage));
        return this;
    }

    public float getPercentage() {
        return percentage;
    }

    public SplitView setMinPercentage(float minPercentage) {
        this.minPercentage = minPercentage;
        return this;
    }

    public float getMinPercentage() {
        return minPercentage;
    }

    public SplitView setMaxPercentage(float maxPercentage) {
        this.maxPercentage = maxPercentage;
        return this;
    }

    public float getMaxPercentage() {
        return maxPercentage;
    }

    /** Whether a drag started at the mouse would move the divider. */
    protected abstract boolean isHoverDragging(float mouseX, float mouseY);

    /** Moves the divider to the mouse while this split is dragged. */
    protected void onDragSourceUpdate(UIEvent event) {
        if (event.target != this) {
            return;
        }
        float size = axisSize();
        if (size > 0) {
            setPercentage((axisMouse(event) - axisStart()) / size * 100f);
        }
    }

    protected abstract float axisSize();

    protected abstract float axisStart();

    protected abstract float axisMouse(UIEvent event);

    /** Panes side by side; the divider moves along x. */
    public static class Horizontal extends SplitView {
        @Override
        protected boolean isHoverDragging(float mouseX, float mouseY) {
            float edge = getPositionX() + first.getSizeWidth();
            return Math.abs(mouseX - edge) <= 2f && mouseY >= getPositionY()
                    && mouseY <= getPositionY() + getSizeHeight();
        }

        @Override
        protected float axisSize() {
            return getSizeWidth();
        }

        @Override
        protected float axisStart() {
            return getPositionX();
        }

        @Override
        protected float axisMouse(UIEvent event) {
            return event.x;
        }
    }

    /** Panes one above the other; the divider moves along y. */
    public static class Vertical extends SplitView {
        @Override
        protected boolean isHoverDragging(float mouseX, float mouseY) {
            float edge = getPositionY() + first.getSizeHeight();
            return Math.abs(mouseY - edge) <= 2f && mouseX >= getPositionX()
                    && mouseX <= getPositionX() + getSizeWidth();
        }

        @Override
        protected float axisSize() {
            return getSizeHeight();
        }

        @Override
        protected float axisStart() {
            return getPositionY();
        }

        @Override
        protected float axisMouse(UIEvent event) {
            return event.y;
        }
    }
}
