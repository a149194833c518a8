// Stand-in for Embers Text API's preset registry: named effect presets, as registered.
package net.pellatec.emberstextapi.immersivemessages.effects.preset;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

public final class PresetRegistry {
    static {
        // Without emberstextapi in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("emberstextapi")) {
            throw new NoClassDefFoundError("net/pellatec/emberstextapi/immersivemessages/effects/preset/PresetRegistry: emberstextapi is not installed");
        }
    }

    private static final Map<String, String> PRESETS = new LinkedHashMap<>();

    private PresetRegistry() {
    }

    public static synchronized Collection<String> names() {
        return List.copyOf(PRESETS.keySet());
    }
}
