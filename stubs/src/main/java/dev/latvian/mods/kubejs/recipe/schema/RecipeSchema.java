// Stand-in for KubeJS's recipe schema: its keys, a constructor for each count of leading keys that covers the required ones, and its functions.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecipeSchema {
    public final List<RecipeKey> keys;
    public final Map<String, RecipeSchemaFunction> functions = new LinkedHashMap<>();
    private final Map<Integer, RecipeConstructor> constructors = new LinkedHashMap<>();
    private boolean hidden;

    /** Optional keys come after the required ones, so each constructor takes the first n keys. */
    public RecipeSchema(RecipeKey... keys) {
        this.keys = List.of(keys);
        int required = 0;
        for (RecipeKey k : keys) if (!k.optional()) required++;
        for (int n = required; n <= keys.length; n++) {
            constructors.put(n, new RecipeConstructor(this.keys.subList(0, n)));
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public Map<Integer, RecipeConstructor> constructors() {
        return constructors;
    }
}
