// Stand-in for KubeJS's `Utils` script binding (UtilsWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class UtilsWrapper {
    private UtilsWrapper() {
    }
}
