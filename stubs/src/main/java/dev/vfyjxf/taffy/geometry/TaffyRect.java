// Stand-in for Taffy's rect: left, right, top and bottom edge values.
package dev.vfyjxf.taffy.geometry;

public final class TaffyRect {
    public float left;
    public float right;
    public float top;
    public float bottom;

    public TaffyRect(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
