// Stand-in for Embers Text API's markup bypass: while entered (nested), markup is shown as plain text.
package net.pellatec.emberstextapi.compat.patchouli;

import net.neoforged.fml.ModList;

public final class PatchouliBypass {
    static {
        // Without emberstextapi in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("emberstextapi")) {
            throw new NoClassDefFoundError("net/pellatec/emberstextapi/compat/patchouli/PatchouliBypass: emberstextapi is not installed");
        }
    }

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private PatchouliBypass() {
    }

    public static void enter() {
        DEPTH.get()[0]++;
    }

    public static void exit() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) depth[0]--;
    }
}
