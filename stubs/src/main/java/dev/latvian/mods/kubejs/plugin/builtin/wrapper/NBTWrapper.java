// Stand-in for KubeJS's `NBT` script binding (NBTWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class NBTWrapper {
    private NBTWrapper() {
    }
}
