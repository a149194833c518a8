package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.uitest.ElementBounds;
import com.lowdragmc.lowdraglib2.uitest.TestContext;

import org.joml.Vector2f;

/**
 * Points on a graph view's canvas, in GUI units, that no node covers.
 */
final class CanvasPoints {
    /** How many steps a search takes across the view in each direction. */
    private static final int GRID = 16;

    private CanvasPoints() {
    }

    /** An empty spot as near the middle of the view as there is one. */
    static Vector2f emptySpot(TestContext ctx, GraphView view) {
        return emptySpot(ctx, view, 0.5f, 0.5f);
    }

    /**
     * The empty spot nearest to the point at fractions {@code fx}, {@code fy} of the view's width and height: the
     * point itself when no node covers it, else the nearest free point of a grid over the view.
     */
    static Vector2f emptySpot(TestContext ctx, GraphView view, float fx, float fy) {
        var bounds = ElementBounds.of(view);
        var wanted = new Vector2f(bounds.x() + bounds.width() * fx, bounds.y() + bounds.height() * fy);
        if (isFree(ctx, wanted)) {
            return wanted;
        }
        Vector2f best = null;
        for (int i = 0; i <= GRID; i++) {
            for (int j = 0; j <= GRID; j++) {
                var point = new Vector2f(bounds.x() + bounds.width() * i / GRID, bounds.y() + bounds.height() * j / GRID);
                if (isFree(ctx, point) && (best == null || point.distance(wanted) < best.distance(wanted))) {
                    best = point;
                }
            }
        }
        if (best == null) {
            throw new IllegalStateException("the nodes cover the whole canvas");
        }
        return best;
    }

    private static boolean isFree(TestContext ctx, Vector2f point) {
        for (var node : ctx.all(".__node-element__")) {
            var box = node.bounds();
            if (point.x >= box.x() && point.x < box.right() && point.y >= box.y() && point.y < box.bottom()) {
                return false;
            }
        }
        return true;
    }
}
