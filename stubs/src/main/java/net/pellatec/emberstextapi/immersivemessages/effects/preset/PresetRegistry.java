// Stand-in for Embers Text API's preset registry: named effect presets, as registered.
package net.pellatec.emberstextapi.immersivemessages.effects.preset;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PresetRegistry {
    private static final Map<String, String> PRESETS = new LinkedHashMap<>();

    private PresetRegistry() {
    }

    public static synchronized Collection<String> names() {
        return List.copyOf(PRESETS.keySet());
    }
}
