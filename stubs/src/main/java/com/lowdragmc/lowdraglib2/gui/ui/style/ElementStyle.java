// Stand-in for LDLib2's basic style of an element: tooltips and background texture.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.data.Clip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class ElementStyle {
    private final List<Component> tooltips = new ArrayList<>();
    @Nullable
    private IGuiTexture backgroundTexture;
    private IGuiTexture overlayTexture = IGuiTexture.EMPTY;
    private int color = -1;
    private Clip clip = Clip.NONE;

    /**
     * This stub drops the opacity, so nothing can read it back, unlike LDLib2, where opacity
     * changes how see-through the element is drawn.
     */
    public ElementStyle opacity(float opacity) {
        return this;
    }

    public ElementStyle tooltips(String... lines) {
        tooltips.clear();
        for (String line : lines) {
            tooltips.add(Component.literal(line));
        }
        return this;
    }

    public ElementStyle tooltips(Component... lines) {
        tooltips.clear();
        tooltips.addAll(List.of(lines));
        return this;
    }

    /** The lines shown when the element is hovered. */
    public List<Component> getTooltips() {
        return tooltips;
    }

    public ElementStyle backgroundTexture(@Nullable IGuiTexture texture) {
        backgroundTexture = texture;
        return this;
    }

    public IGuiTexture overlayTexture() {
        return overlayTexture;
    }

    public ElementStyle zIndex(int value) {
        return this;
    }

    public ElementStyle background(@Nullable IGuiTexture texture) {
        return backgroundTexture(texture);
    }

    @Nullable
    public IGuiTexture backgroundTexture() {
        return backgroundTexture;
    }

    public ElementStyle overlay(IGuiTexture texture) {
        return overlayTexture(texture);
    }

    public ElementStyle overlayTexture(IGuiTexture texture) {
        overlayTexture = texture;
        return this;
    }

    /** The element's tint, -1 when it has none. */
    public int color() {
        return color;
    }

    public Clip clip() {
        return clip;
    }
}
