// Stand-in for Taffy's rect: its bottom edge value.
package dev.vfyjxf.taffy.geometry;

public final class TaffyRect {
    public float bottom;

    public TaffyRect(float left, float right, float top, float bottom) {
        this.bottom = bottom;
    }
}
