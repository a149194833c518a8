// Stand-in for KubeJS's recipe schema storage: schema types by namespace and path; a reload registers the vanilla ones and KubeJS's own.
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public class RecipeSchemaStorage {
    public final Map<String, Map<String, RecipeSchemaType>> namespaces = new LinkedHashMap<>();

    public void register(String namespace, String path, RecipeSchema schema) {
        namespaces.computeIfAbsent(namespace, k -> new LinkedHashMap<>())
                .put(path, new RecipeSchemaType(namespace + ":" + path, schema));
    }

    public void reload() {
        namespaces.clear();
        VanillaRecipeSchemas.register(this);
        KubeJSRecipeSchemas.register(this);
    }
}
