// Stand-in for KubeJS's `NativeEvents` script binding (NativeEventWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class NativeEventWrapper {
    private NativeEventWrapper() {
    }
}
