// Stand-in for Minecraft's recipe serializer: the codec of one recipe JSON "type".
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);
    RecipeSerializer<AbstractCookingRecipe> SMELTING_RECIPE = register("smelting", AbstractCookingRecipe.codec(AbstractCookingRecipe.Kind.SMELTING));
    RecipeSerializer<AbstractCookingRecipe> BLASTING_RECIPE = register("blasting", AbstractCookingRecipe.codec(AbstractCookingRecipe.Kind.BLASTING));
    RecipeSerializer<AbstractCookingRecipe> SMOKING_RECIPE = register("smoking", AbstractCookingRecipe.codec(AbstractCookingRecipe.Kind.SMOKING));
    RecipeSerializer<AbstractCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking", AbstractCookingRecipe.codec(AbstractCookingRecipe.Kind.CAMPFIRE_COOKING));
    RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting", StonecutterRecipe.MAP_CODEC);
    RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = register("smithing_transform", SmithingTransformRecipe.MAP_CODEC);

    /**
     * Each serializer here carries only the JSON map codec; the game's serializers also supply a
     * stream codec for sending recipes over the network.
     */
    MapCodec<T> codec();

    static void bootstrap() {
    }

    static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id, new RecipeSerializer<T>() {
            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public String toString() {
                return id.toString();
            }
        });
    }
}
