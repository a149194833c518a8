// Stand-in for REI's exclusion zones: per screen class, the sources of areas REI must not draw over, asked for a screen's areas.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.math.Rectangle;

public class ExclusionZones {
    private final Map<Class<?>, List<ExclusionZonesProvider<?>>> providers = new LinkedHashMap<>();

    public <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider) {
        providers.computeIfAbsent(screenClass, k -> new ArrayList<>()).add(provider);
    }

    /** The areas that the providers registered for the screen's class or a supertype of it give for the screen. */
    @SuppressWarnings("unchecked")
    public List<Rectangle> zones(Object screen) {
        List<Rectangle> zones = new ArrayList<>();
        providers.forEach((type, list) -> {
            if (type.isInstance(screen)) {
                list.forEach(provider -> zones.addAll(((ExclusionZonesProvider<Object>) provider).provide(screen)));
            }
        });
        return zones;
    }
}
