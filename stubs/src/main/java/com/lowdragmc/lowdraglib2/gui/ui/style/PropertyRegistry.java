// Stand-in for LDLib2's registry of animatable style properties.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;

public final class PropertyRegistry {
    public static final Property<Float> OPACITY = new Property<>("opacity");
    public static final Property<Transform2D> TRANSFORM_2D = new Property<>("transform-2d");

    private PropertyRegistry() {
    }

    /** A style property by its name, holding values of type {@code T}. */
    public record Property<T>(String name) {
    }
}
