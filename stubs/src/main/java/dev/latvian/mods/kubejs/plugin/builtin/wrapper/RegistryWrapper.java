// Stand-in for KubeJS's `Registry` script binding (RegistryWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class RegistryWrapper {
    private RegistryWrapper() {
    }
}
