// Stand-in for KubeJS's `EntitySelector` script binding (EntitySelectorWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class EntitySelectorWrapper {
    private EntitySelectorWrapper() {
    }
}
