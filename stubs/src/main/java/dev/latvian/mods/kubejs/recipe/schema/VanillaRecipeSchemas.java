// Stand-in for KubeJS's vanilla recipe schemas: shaped, shapeless and the four cooking types, with their JSON keys.
package dev.latvian.mods.kubejs.recipe.schema;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.component.ComponentRole;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.rhino.type.TypeInfo;

import java.util.List;
import java.util.Map;

public final class VanillaRecipeSchemas {
    private static final TypeInfo ITEM_STACK = TypeInfo.of("net.minecraft.world.item.ItemStack");
    private static final TypeInfo INGREDIENT = TypeInfo.of("net.minecraft.world.item.crafting.Ingredient");

    private VanillaRecipeSchemas() {
    }

    /**
     * Only shaped, shapeless and the four cooking types are registered here, unlike KubeJS, which
     * also has vanilla schemas such as stonecutting and smithing.
     */
    static void register(RecipeSchemaStorage storage) {
        storage.register("minecraft", "crafting_shaped", new RecipeSchema(
                key(ITEM_STACK, "result", ComponentRole.OUTPUT),
                key(TypeInfo.of(String.class).asArray(), "pattern", ComponentRole.OTHER),
                key(TypeInfo.of(Map.class).withParams(TypeInfo.of(Character.class), INGREDIENT), "key", ComponentRole.INPUT)));
        storage.register("minecraft", "crafting_shapeless", new RecipeSchema(
                key(ITEM_STACK, "result", ComponentRole.OUTPUT),
                key(TypeInfo.of(List.class).withParams(INGREDIENT), "ingredients", ComponentRole.INPUT)));
        for (String cooking : List.of("smelting", "blasting", "smoking", "campfire_cooking")) {
            storage.register("minecraft", cooking, new RecipeSchema(
                    key(ITEM_STACK, "result", ComponentRole.OUTPUT),
                    key(INGREDIENT, "ingredient", ComponentRole.INPUT),
                    key(TypeInfo.of(float.class), "experience", ComponentRole.OTHER).defaultOptional(),
                    key(TypeInfo.of(int.class), "cookingtime", ComponentRole.OTHER).defaultOptional()));
        }
    }

    private static RecipeKey key(TypeInfo type, String name, ComponentRole role) {
        return new RecipeKey(new RecipeComponent(type), name, role);
    }
}
