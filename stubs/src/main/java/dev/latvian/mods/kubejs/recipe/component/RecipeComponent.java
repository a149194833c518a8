// Stand-in for KubeJS's recipe component: the type of value a recipe key or schema function argument holds.
package dev.latvian.mods.kubejs.recipe.component;

import dev.latvian.mods.rhino.type.TypeInfo;

public record RecipeComponent(TypeInfo typeInfo) {
}
