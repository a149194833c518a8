// Stand-in for Embers Text API's markup parser; callers only test that the class is there.
package net.pellatec.emberstextapi.immersivemessages.api;

import net.neoforged.fml.ModList;

public final class MarkupParser {
    static {
        // Without emberstextapi in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("emberstextapi")) {
            throw new NoClassDefFoundError("net/pellatec/emberstextapi/immersivemessages/api/MarkupParser: emberstextapi is not installed");
        }
    }

    private MarkupParser() {
    }
}
