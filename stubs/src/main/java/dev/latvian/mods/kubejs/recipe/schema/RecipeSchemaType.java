// Stand-in for KubeJS's recipe schema type: a recipe type id with its schema.
package dev.latvian.mods.kubejs.recipe.schema;

public class RecipeSchemaType {
    public final String id;
    public final RecipeSchema schema;

    public RecipeSchemaType(String id, RecipeSchema schema) {
        this.id = id;
        this.schema = schema;
    }
}
