package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Records removed recipes in a captured recipe map.
 *
 * <p>The recipe's public {@code id} field is read reflectively, and the field
 * is cached on first use.
 */
public final class RecipeCapture {

    /**
     * The field is taken from the first recipe's class. Every later recipe must be an instance of
     * that class or a subclass, or Field.get throws IllegalArgumentException.
     */
    private static Field id;

    /** Adds a sentinel for the removed recipe, unless its id is already present. */
    public static void markRemoved(Map<Identifier, JsonElement> recipes, Object recipe)
            throws ReflectiveOperationException {
        if (id == null) id = recipe.getClass().getField("id");
        // A null id records nothing.
        Identifier recipeId = (Identifier) id.get(recipe);
        // An entry already stored for this id keeps the slot.
        if (recipeId != null && !recipes.containsKey(recipeId)) {
            recipes.put(recipeId, JsonNull.INSTANCE);
        }
    }

    private RecipeCapture() {
    }
}
