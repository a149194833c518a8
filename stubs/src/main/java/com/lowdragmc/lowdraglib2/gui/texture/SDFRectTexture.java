// Stand-in for LDLib2's rounded rectangle texture: keeps fill, corner radii, stroke and border color.
package com.lowdragmc.lowdraglib2.gui.texture;

import org.joml.Vector4f;

public class SDFRectTexture implements IGuiTexture {
    private int color;
    private Vector4f radius = new Vector4f();
    private float stroke;
    private int borderColor;

    public SDFRectTexture() {
        this(-1);
    }

    protected SDFRectTexture(int color) {
        this.color = color;
    }

    public SDFRectTexture setColor(int color) {
        this.color = color;
        return this;
    }

    public static SDFRectTexture of(int color) {
        return new SDFRectTexture(color);
    }

    public SDFRectTexture setRadius(float radius) {
        this.radius = new Vector4f(radius);
        return this;
    }

    public SDFRectTexture setRadius(Vector4f radius) {
        this.radius = new Vector4f(radius);
        return this;
    }

    public SDFRectTexture setStroke(float stroke) {
        this.stroke = stroke;
        return this;
    }

    public SDFRectTexture setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }
}
