// Stand-in for KubeJS's `UUID` script binding (UUIDWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class UUIDWrapper {
    private UUIDWrapper() {
    }
}
