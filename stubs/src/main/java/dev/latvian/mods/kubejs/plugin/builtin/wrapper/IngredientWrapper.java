// Stand-in for KubeJS's `Ingredient` script binding (IngredientWrapper): makes ingredients from an item id or #tag.
package dev.latvian.mods.kubejs.plugin.builtin.wrapper;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.item.crafting.Ingredient;

public final class IngredientWrapper {
    private IngredientWrapper() {
    }

    public static Ingredient of(String id) {
        return Ingredient.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive(id)).getOrThrow();
    }
}
