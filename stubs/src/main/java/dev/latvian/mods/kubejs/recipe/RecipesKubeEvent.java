// Stand-in for KubeJS's recipe event: the recipes scripts add and remove, applied to the final recipe map.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.minecraft.client.main.Mixins;
import net.minecraft.resources.Identifier;

public class RecipesKubeEvent {
    public final Collection<KubeRecipe> addedRecipes = new ArrayList<>();
    public final Collection<KubeRecipe> removedRecipes = new ArrayList<>();

    public KubeRecipe custom(Identifier id, JsonObject json) {
        KubeRecipe recipe = new KubeRecipe(id, json);
        addedRecipes.add(recipe);
        return recipe;
    }

    public void remove(KubeRecipe recipe) {
        removedRecipes.add(recipe);
    }

    /** Drops the removed recipes from the map and puts the added ones in. */
    public void applyChanges(Map<Identifier, JsonElement> recipes) {
        for (KubeRecipe r : removedRecipes) recipes.remove(r.id);
        for (KubeRecipe r : addedRecipes) recipes.put(r.id, r.json);
        Mixins.atReturn(RecipesKubeEvent.class, "applyChanges", this, recipes);
    }
}
