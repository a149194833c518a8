// Stand-in for Embers Text API's effect registry: effect tag name to parameter schema, as registered.
package net.pellatec.emberstextapi.immersivemessages.effects;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class EffectRegistry {
    static {
        // Without emberstextapi in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("emberstextapi")) {
            throw new NoClassDefFoundError("net/pellatec/emberstextapi/immersivemessages/effects/EffectRegistry: emberstextapi is not installed");
        }
    }

    private static final Map<String, EffectSchema> SCHEMAS = new HashMap<>();

    private EffectRegistry() {
    }

    @Nullable
    public static synchronized EffectSchema getSchema(String tag) {
        return tag == null ? null : SCHEMAS.get(tag.toLowerCase(Locale.ROOT));
    }
}
