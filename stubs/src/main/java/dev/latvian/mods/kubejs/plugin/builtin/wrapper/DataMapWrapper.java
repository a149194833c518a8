// Stand-in for KubeJS's `DataMap` script binding (DataMapWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class DataMapWrapper {
    private DataMapWrapper() {
    }
}
