// Stand-in for KubeJS's `Color` script binding (ColorWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class ColorWrapper {
    private ColorWrapper() {
    }
}
