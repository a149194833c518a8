// Stand-in for Taffy's point: its y position.
package dev.vfyjxf.taffy.geometry;

public final class TaffyPoint {
    public float y;

    public TaffyPoint(float x, float y) {
        this.y = y;
    }
}
