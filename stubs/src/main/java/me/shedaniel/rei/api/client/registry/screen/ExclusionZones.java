// Stand-in for REI's exclusion zones: per screen class, the sources of areas REI must not draw over.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExclusionZones {
    private final Map<Class<?>, List<ExclusionZonesProvider<?>>> providers = new LinkedHashMap<>();

    public <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider) {
        providers.computeIfAbsent(screenClass, k -> new ArrayList<>()).add(provider);
    }
}
