// Stand-in for KubeJS's `TextIcons` script binding (TextIcons); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class TextIcons {
    private TextIcons() {
    }
}
