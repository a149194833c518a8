/*
 * Stores the drawn path of one dependency edge as a list of points, each with optional two-float
 * in and out handles, and converts it through CODEC, where a missing points key decodes to an
 * empty list. Point overrides equals and hashCode because a record's generated versions would
 * compare the float[] handles by identity. shift builds a moved copy that keeps the style.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The drawn path of one dependency edge.
 *
 * @param points the route's points
 * @param style  optional route style
 */
public record Route(List<Point> points, Optional<String> style) {

    /**
     * listOf(2, 2) requires exactly two floats, so [1] or [1, 2, 3] fails to decode; xmap converts
     * between the list and a float[].
     */
    private static final Codec<float[]> HANDLE = Codec.FLOAT.listOf(2, 2)
            .xmap(list -> new float[]{ list.get(0), list.get(1) }, handle -> List.of(handle[0], handle[1]));

    public static final Codec<Point> POINT = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.fieldOf("x").forGetter(Point::x),
            Codec.FLOAT.fieldOf("y").forGetter(Point::y),
            HANDLE.optionalFieldOf("in").forGetter(Point::in),
            HANDLE.optionalFieldOf("out").forGetter(Point::out)
    ).apply(instance, (x, y, in, out) -> new Point(x, y, in, out)));

    /**
     * One route point. {@code in}/{@code out} are optional two-value handles.
     */
    public record Point(float x, float y, Optional<float[]> in, Optional<float[]> out) {
        public Point(float x, float y) {
            this(x, y, Optional.empty(), Optional.empty());
        }

        // float[] handles are compared by value.
        @Override
        public boolean equals(Object other) {
            return other instanceof Point that
                    && Float.compare(x, that.x) == 0
                    && Float.compare(y, that.y) == 0
                    && same(in, that.in)
                    && same(out, that.out);
        }

        @Override
        public int hashCode() {
            // Hashes handles by array content, so points that are equal under equals hash alike.
            return Objects.hash(x, y, in.map(Arrays::hashCode), out.map(Arrays::hashCode));
        }

        private static boolean same(Optional<float[]> a, Optional<float[]> b) {
            // Two absent handles match; a present handle never matches an absent one.
            return a.isPresent() == b.isPresent()
                    && (a.isEmpty() || Arrays.equals(a.get(), b.get()));
        }
    }

    public static final Codec<Route> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            POINT.listOf().optionalFieldOf("points", List.of()).forGetter(Route::points),
            Codec.STRING.optionalFieldOf("style").forGetter(Route::style)
    ).apply(instance, Route::new));

    /** The route translated by {@code (dx, dy)}; handles are kept as they are. */
    public Route shift(float dx, float dy) {
        // Only x and y move. The in and out Optionals, and so the same float[] arrays, are shared
        // with the original points.
        return new Route(points.stream()
                .map(p -> new Point(p.x + dx, p.y + dy, p.in, p.out))
                .toList(), style);
    }
}
