// Stand-in for KubeJS's `SizedIngredient` script binding (SizedIngredientWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class SizedIngredientWrapper {
    private SizedIngredientWrapper() {
    }
}
