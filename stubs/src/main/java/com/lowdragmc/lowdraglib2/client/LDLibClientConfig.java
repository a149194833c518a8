// Stand-in for LDLib2's client config: whether LDLib draws text with its smooth font renderer.
package com.lowdragmc.lowdraglib2.client;

public final class LDLibClientConfig {
    public static boolean smoothFont;

    private LDLibClientConfig() {
    }

    public static boolean isSmoothFont() {
        return smoothFont;
    }
}
