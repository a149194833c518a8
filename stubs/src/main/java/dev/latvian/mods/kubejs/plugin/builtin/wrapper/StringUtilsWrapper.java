// Stand-in for KubeJS's `StringUtils` script binding (StringUtilsWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class StringUtilsWrapper {
    private StringUtilsWrapper() {
    }
}
