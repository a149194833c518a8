// Stand-in for LDLib2's on/off switch: keeps its value, flips it on "mouseClick" and tells its listeners.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Switch extends UIElement {
    private final List<Consumer<Boolean>> listeners = new ArrayList<>();
    private boolean on;

    public Switch() {
        addEventListener("mouseClick", event -> setOn(!on));
    }

    public Switch setOn(boolean on) {
        return setOn(on, true);
    }

    /** Sets the value; the listeners hear a change only when {@code notify} is true. */
    public Switch setOn(boolean on, boolean notify) {
        boolean changed = this.on != on;
        this.on = on;
        if (changed && notify) {
            for (Consumer<Boolean> listener : List.copyOf(listeners)) {
                listener.accept(on);
            }
        }
        return this;
    }

    public boolean getValue() {
        return on;
    }

    public boolean isOn() {
        return on;
    }

    public Switch registerValueListener(Consumer<Boolean> listener) {
        listeners.add(listener);
        return this;
    }
}
