// Stand-in for Embers Text API's markup bypass: while entered (nested), markup is shown as plain text.
package net.pellatec.emberstextapi.compat.patchouli;

public final class PatchouliBypass {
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
