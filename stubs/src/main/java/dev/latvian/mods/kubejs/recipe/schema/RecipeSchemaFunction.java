// Stand-in for KubeJS's schema function: an extra builder method of a recipe type and its argument components.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;

import java.util.List;

public record RecipeSchemaFunction(String name, List<RecipeComponent> arguments) {
}
