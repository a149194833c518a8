// Stand-in for KubeJS's own recipe schemas: kubejs:shaped, with the keys of a shaped recipe.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.component.ComponentRole;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.Map;

public final class KubeJSRecipeSchemas {
    private KubeJSRecipeSchemas() {
    }

    static void register(RecipeSchemaStorage storage) {
        // Only kubejs:shaped is registered here, unlike KubeJS, which also has a kubejs:shapeless
        // schema.
        storage.register("kubejs", "shaped", new RecipeSchema(
                key(TypeInfo.of("net.minecraft.world.item.ItemStack"), "result", ComponentRole.OUTPUT),
                key(TypeInfo.of(String.class).asArray(), "pattern", ComponentRole.OTHER),
                key(TypeInfo.of(Map.class).withParams(TypeInfo.of(Character.class),
                        TypeInfo.of("net.minecraft.world.item.crafting.Ingredient")), "key", ComponentRole.INPUT)));
    }

    private static RecipeKey key(TypeInfo type, String name, ComponentRole role) {
        return new RecipeKey(new RecipeComponent(type), name, role);
    }
}
