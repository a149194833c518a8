// Stand-in for KubeJS's `Platform` script binding (PlatformWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.script;

public final class PlatformWrapper {
    private PlatformWrapper() {
    }
}
