// Stand-in for LDLib2's rounded rectangle texture.
package com.lowdragmc.lowdraglib2.gui.texture;

import org.joml.Vector4f;

public class SDFRectTexture implements IGuiTexture {
    public SDFRectTexture() {
        this(-1);
    }

    protected SDFRectTexture(int color) {
    }

    /**
     * These setters keep nothing here, unlike LDLib2, which stores color, radius, stroke, border.
     */
    public SDFRectTexture setColor(int color) {
        return this;
    }

    public static SDFRectTexture of(int color) {
        return new SDFRectTexture(color);
    }

    public SDFRectTexture setRadius(float radius) {
        return this;
    }

    public SDFRectTexture setRadius(Vector4f radius) {
        return this;
    }

    public SDFRectTexture setStroke(float stroke) {
        return this;
    }

    public SDFRectTexture setBorderColor(int borderColor) {
        return this;
    }
}
