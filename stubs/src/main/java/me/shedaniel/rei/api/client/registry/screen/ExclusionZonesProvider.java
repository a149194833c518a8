// Stand-in for REI's exclusion zone source: the areas of a screen REI must not draw over.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.Collection;

import me.shedaniel.math.Rectangle;

@FunctionalInterface
public interface ExclusionZonesProvider<T> {
    Collection<Rectangle> provide(T screen);
}
