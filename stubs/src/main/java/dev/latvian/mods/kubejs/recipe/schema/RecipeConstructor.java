// Stand-in for KubeJS's recipe constructor: the keys a positional recipe call takes, in order.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

import java.util.List;

public class RecipeConstructor {
    public final List<RecipeKey> keys;

    public RecipeConstructor(List<RecipeKey> keys) {
        this.keys = List.copyOf(keys);
    }
}
