// Stand-in for LDLib2's style animation of an element: its per-property keyframes; nothing moves here.
package com.lowdragmc.lowdraglib2.gui.ui.animation;

import com.lowdragmc.lowdraglib2.gui.ui.style.PropertyRegistry;
import com.lowdragmc.lowdraglib2.math.interpolate.Eases;

import it.unimi.dsi.fastutil.floats.FloatObjectPair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Animation {
    private final Map<PropertyRegistry.Property<?>, List<? extends FloatObjectPair<?>>> keyframes = new LinkedHashMap<>();

    public Animation duration(float seconds) {
        return this;
    }

    public Animation ease(Eases ease) {
        return this;
    }

    /** Animates {@code property} from its current value to {@code to}. */
    public <T> Animation style(PropertyRegistry.Property<T> property, T to) {
        keyframes.put(property, List.of(FloatObjectPair.of(1f, to)));
        return this;
    }

    /** Animates {@code property} through keyframes: each pairs a point of the run (0 to 1) with a value. */
    @SafeVarargs
    public final <T> Animation style(PropertyRegistry.Property<T> property, FloatObjectPair<T>... frames) {
        keyframes.put(property, List.of(frames));
        return this;
    }

    public Animation start() {
        return this;
    }
}
