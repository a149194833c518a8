// Stand-in for LDLib2's OS window manager: the hosts with an open OS window. The stand-in game has no native windowing, so no OS window opens.
package com.lowdragmc.lowdraglib2.client.window;

import java.util.ArrayList;
import java.util.List;

public final class OsWindowManager {
    private static final List<OsWindowHost> HOSTS = new ArrayList<>();
    private static int failures;

    private OsWindowManager() {
    }

    /** Opens an OS window for {@code host}: false, as there is no native windowing here. */
    public static boolean open(OsWindowHost host) {
        return false;
    }

    public static List<OsWindowHost> hosts() {
        return List.copyOf(HOSTS);
    }

    public static boolean hasWindows() {
        return !HOSTS.isEmpty();
    }

    public static void close(OsWindowHost host) {
        if (HOSTS.remove(host)) {
            host.closeHost();
        }
    }

    /** How often a host threw while being driven. */
    public static int totalFailures() {
        return failures;
    }
}
