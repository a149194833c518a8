// Stand-in for KubeJS's `NBTIO` script binding (NBTIOWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class NBTIOWrapper {
    private NBTIOWrapper() {
    }
}
