package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.quest.Route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The shape of one dependency line as a polyline with arc lengths: straight between bare pins,
 * a cubic curve wherever a pin carries a tangent handle. Positions are graph units; waypoints are
 * grid cells from the content root, handles grid-cell offsets from their pin.
 */
public final class LinePath {
    /** Polyline steps per curved span. */
    private static final int STEPS = 16;

    private final float[] xy;
    /** Arc length at each point, from 0 at the start. */
    private final float[] lengths;
    /** The polyline index of each waypoint, in route order. */
    private final int[] pins;

    private LinePath(float[] xy, int[] pins) {
        this.xy = xy;
        this.pins = pins;
        this.lengths = new float[xy.length / 2];
        for (int i = 1; i < lengths.length; i++) {
            lengths[i] = lengths[i - 1] + (float) Math.hypot(xy[i * 2] - xy[i * 2 - 2], xy[i * 2 + 1] - xy[i * 2 - 1]);
        }
    }

    /** The nearest point of a path to a query: its distance, the segment it lies on and where. */
    public record Hit(float distance, int index, float x, float y) {
    }

    /**
     * The path from {@code (ax, ay)} to {@code (bx, by)} through the waypoints, which sit at
     * {@code (ox + x * grid, oy + y * grid)}.
     */
    public static LinePath of(float ax, float ay, float bx, float by, List<Route.Point> points,
                              float ox, float oy, float grid) {
        // Anchors: the start, each waypoint, the end, each with its handles in graph units.
        int n = points.size() + 2;
        float[] px = new float[n];
        float[] py = new float[n];
        float[][] in = new float[n][];
        float[][] out = new float[n][];
        px[0] = ax;
        py[0] = ay;
        px[n - 1] = bx;
        py[n - 1] = by;
        for (int i = 0; i < points.size(); i++) {
            Route.Point p = points.get(i);
            px[i + 1] = ox + p.x() * grid;
            py[i + 1] = oy + p.y() * grid;
            in[i + 1] = handle(p.in(), px[i + 1], py[i + 1], grid);
            out[i + 1] = handle(p.out(), px[i + 1], py[i + 1], grid);
        }
        List<Float> line = new ArrayList<>();
        line.add(ax);
        line.add(ay);
        int[] pins = new int[points.size()];
        for (int i = 0; i + 1 < n; i++) {
            float[] c1 = out[i];
            float[] c2 = in[i + 1];
            if (c1 == null && c2 == null) {
                line.add(px[i + 1]);
                line.add(py[i + 1]);
            } else {
                // A missing handle sits on its own anchor, which keeps the curve's end straight there.
                float x1 = c1 == null ? px[i] : c1[0];
                float y1 = c1 == null ? py[i] : c1[1];
                float x2 = c2 == null ? px[i + 1] : c2[0];
                float y2 = c2 == null ? py[i + 1] : c2[1];
                for (int s = 1; s <= STEPS; s++) {
                    float t = (float) s / STEPS;
                    float u = 1 - t;
                    line.add(u * u * u * px[i] + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * px[i + 1]);
                    line.add(u * u * u * py[i] + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * py[i + 1]);
                }
            }
            if (i < pins.length) pins[i] = line.size() / 2 - 1;
        }
        float[] xy = new float[line.size()];
        for (int i = 0; i < xy.length; i++) xy[i] = line.get(i);
        return new LinePath(xy, pins);
    }

    private static float[] handle(Optional<float[]> offset, float x, float y, float grid) {
        return offset.map(o -> new float[] {x + o[0] * grid, y + o[1] * grid}).orElse(null);
    }

    /**
     * The waypoints with a new one at {@code index}, at {@code (x, y)}; all in grid cells, the
     * line's ends at {@code (ax, ay)} and {@code (bx, by)}. On a curved route the new pin is a
     * smooth one, its handles along the line from its neighbours; on a straight route it is bare.
     */
    public static List<Route.Point> insert(List<Route.Point> points, int index, float x, float y,
                                           float ax, float ay, float bx, float by) {
        List<Route.Point> out = new ArrayList<>(points);
        boolean curved = points.stream().anyMatch(p -> p.in().isPresent() || p.out().isPresent());
        Route.Point pin = new Route.Point(x, y);
        if (curved) {
            float prevX = index > 0 ? points.get(index - 1).x() : ax;
            float prevY = index > 0 ? points.get(index - 1).y() : ay;
            float nextX = index < points.size() ? points.get(index).x() : bx;
            float nextY = index < points.size() ? points.get(index).y() : by;
            // A quarter of the gap between the neighbours, each way.
            float dx = (nextX - prevX) / 4;
            float dy = (nextY - prevY) / 4;
            pin = new Route.Point(x, y, Optional.of(new float[] {-dx, -dy}), Optional.of(new float[] {dx, dy}));
        }
        out.add(Math.max(0, Math.min(index, out.size())), pin);
        return out;
    }

    public int size() {
        return lengths.length;
    }

    public float x(int i) {
        return xy[i * 2];
    }

    public float y(int i) {
        return xy[i * 2 + 1];
    }

    /** The points as interleaved x, y. */
    public float[] points() {
        return xy.clone();
    }

    /** Arc length at point {@code i}. */
    public float at(int i) {
        return lengths[i];
    }

    /** The segment holding arc length {@code s}: from point i to i + 1, clamped to the path. */
    public int segment(float s) {
        int found = Arrays.binarySearch(lengths, s);
        int i = found >= 0 ? found : -found - 2;
        return Math.max(0, Math.min(i, lengths.length - 2));
    }

    /** Position and unit direction at arc length {@code s}, written to {@code out} as x, y, dx, dy. */
    public void sample(float s, float[] out) {
        int i = segment(s);
        float x0 = x(i);
        float y0 = y(i);
        float dx = x(i + 1) - x0;
        float dy = y(i + 1) - y0;
        float len = lengths[i + 1] - lengths[i];
        float t = len <= 0 ? 0 : Math.max(0, Math.min(1, (s - lengths[i]) / len));
        out[0] = x0 + dx * t;
        out[1] = y0 + dy * t;
        float norm = (float) Math.hypot(dx, dy);
        out[2] = norm == 0 ? 1 : dx / norm;
        out[3] = norm == 0 ? 0 : dy / norm;
    }

    /** The point of the path nearest to {@code (x, y)}. */
    public Hit nearest(float x, float y) {
        Hit best = new Hit(Float.MAX_VALUE, 0, x(0), y(0));
        for (int i = 0; i + 1 < size(); i++) {
            float dx = x(i + 1) - x(i);
            float dy = y(i + 1) - y(i);
            float len2 = dx * dx + dy * dy;
            float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x(i)) * dx + (y - y(i)) * dy) / len2));
            float hx = x(i) + dx * t;
            float hy = y(i) + dy * t;
            float distance = (float) Math.hypot(x - hx, y - hy);
            if (distance < best.distance()) best = new Hit(distance, i, hx, hy);
        }
        return best;
    }

    /** Where in the waypoint list a pin inserted on segment {@code index} goes. */
    public int insertIndex(int index) {
        int at = 0;
        while (at < pins.length && pins[at] <= index) at++;
        return at;
    }

    /**
     * The arc length where the path crosses the circle of radius {@code r} around
     * {@code (cx, cy)}: leaving it from the start, or entering it towards the end when {@code end}.
     */
    public float exit(float cx, float cy, float r, boolean end) {
        int n = size();
        for (int k = 0; k + 1 < n; k++) {
            int i = end ? n - 1 - k : k;
            int j = end ? i - 1 : i + 1;
            float di = (float) Math.hypot(x(i) - cx, y(i) - cy);
            float dj = (float) Math.hypot(x(j) - cx, y(j) - cy);
            if (di < r && dj >= r) {
                // The crossing on this segment, found by the distance ratio along it.
                float t = (r - di) / (dj - di);
                return lengths[i] + (lengths[j] - lengths[i]) * t;
            }
            if (di >= r) break;
        }
        return end ? lengths[n - 1] : 0;
    }
}
