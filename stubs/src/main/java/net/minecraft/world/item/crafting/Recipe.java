// Stand-in for Minecraft's recipe: its type, its serializer (the JSON "type"), its inputs and what a viewer shows.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<T extends RecipeInput> {
    /** A recipe by its {@code "type"}: the serializer of that id reads and writes the rest. */
    Codec<Recipe<?>> CODEC = BuiltInRegistries.RECIPE_SERIALIZER.byNameCodec().dispatch(Recipe::getSerializer, RecipeSerializer::codec);

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();

    PlacementInfo placementInfo();

    List<RecipeDisplay> display();
}
