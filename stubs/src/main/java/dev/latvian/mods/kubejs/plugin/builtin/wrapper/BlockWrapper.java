// Stand-in for KubeJS's `Block` script binding (BlockWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class BlockWrapper {
    private BlockWrapper() {
    }
}
