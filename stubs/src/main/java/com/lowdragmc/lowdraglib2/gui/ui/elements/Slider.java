// Stand-in for LDLib2's slider: a range and a value, a track holding a handle whose drag sets the value.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.jetbrains.annotations.Nullable;

public class Slider extends UIElement {
    public final UIElement track = new UIElement().addClass("__slider_track__");
    public final UIElement handle = new UIElement().addClass("__slider_handle__");
    private float min;
    private float max = 1;
    @Nullable
    private Float value;

    public Slider() {
        track.addChild(handle);
        addChild(track);
        // The handle hears "mouseMove" while pressed: the value follows the pointer's place along the track.
        handle.addEventListener("mouseMove", event -> setValue(min + (max - min)
                * (event.x - track.getPositionX()) / track.getSizeWidth()));
    }

    public Slider setRange(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public Slider setValue(@Nullable Float value) {
        this.value = value == null ? null : Math.max(min, Math.min(max, value));
        return this;
    }

    @Nullable
    public Float getValue() {
        return value;
    }

    /** A slider along the x axis. */
    public static class Horizontal extends Slider {
    }
}
