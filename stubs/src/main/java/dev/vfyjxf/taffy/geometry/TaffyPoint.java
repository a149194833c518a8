// Stand-in for Taffy's point: an x and y position.
package dev.vfyjxf.taffy.geometry;

public final class TaffyPoint {
    public float y;

    public TaffyPoint(float x, float y) {
        this.y = y;
    }
}
