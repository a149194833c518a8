// Stand-in for KubeJS's `Direction` script binding (DirectionWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class DirectionWrapper {
    private DirectionWrapper() {
    }
}
