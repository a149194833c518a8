// Stand-in for KubeJS's `AABB` script binding (AABBWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class AABBWrapper {
    private AABBWrapper() {
    }
}
