// Stand-in for LDLib2's toggle: an on/off state with a text child; a click flips it and tells the listener.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Toggle extends UIElement {
    public final TextElement text = new Label();
    private boolean on;
    @Nullable
    private BooleanConsumer onToggleChanged;

    public Toggle() {
        addChild(text);
        addEventListener("mouseClick", event -> {
            if (isActive()) {
                setOn(!on);
            }
        });
    }

    /** Sets the state and tells the listener when it changed. */
    public Toggle setOn(boolean on) {
        return setOn(on, true);
    }

    /** Sets the state; the listener hears a change only when {@code notify} is true. */
    public Toggle setOn(boolean on, boolean notify) {
        boolean changed = this.on != on;
        this.on = on;
        if (changed && notify && onToggleChanged != null) {
            onToggleChanged.accept(on);
        }
        return this;
    }

    public boolean isOn() {
        return on;
    }

    public Toggle setOnToggleChanged(@Nullable BooleanConsumer onToggleChanged) {
        this.onToggleChanged = onToggleChanged;
        return this;
    }

    public Toggle setText(Component text) {
        this.text.setText(text);
        return this;
    }

    /** Hides the text child, for a bare switch. */
    public Toggle noText() {
        text.setDisplay(false);
        return this;
    }
}
