// Stand-in for KubeJS's `KMath` script binding (KMath); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class KMath {
    private KMath() {
    }
}
