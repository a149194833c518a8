// Stand-in for Taffy's rect: left, right, top and bottom edge values.
package dev.vfyjxf.taffy.geometry;

public final class TaffyRect {
    public float bottom;

    public TaffyRect(float left, float right, float top, float bottom) {
        this.bottom = bottom;
    }
}
