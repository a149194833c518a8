// Stand-in for KubeJS's `Ingredient` script binding (IngredientWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

public final class IngredientWrapper {
    private IngredientWrapper() {
    }
}
