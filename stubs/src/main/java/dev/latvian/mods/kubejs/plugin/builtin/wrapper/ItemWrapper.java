// Stand-in for KubeJS's `Item` script binding (ItemWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class ItemWrapper {
    private ItemWrapper() {
    }
}
