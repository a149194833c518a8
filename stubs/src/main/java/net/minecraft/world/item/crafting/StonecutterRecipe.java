// Stand-in for Minecraft's stonecutting recipe: one ingredient cut into a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

public record StonecutterRecipe(String group, Ingredient input, ItemStack result) implements Recipe<RecipeInput> {
    public static final MapCodec<StonecutterRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(StonecutterRecipe::group),
            Ingredient.CODEC.fieldOf("ingredient").forGetter(StonecutterRecipe::input),
            ItemStack.CODEC.fieldOf("result").forGetter(StonecutterRecipe::result)
    ).apply(i, StonecutterRecipe::new));

    @Override
    public RecipeSerializer<StonecutterRecipe> getSerializer() {
        return RecipeSerializer.STONECUTTER;
    }

    @Override
    public RecipeType<StonecutterRecipe> getType() {
        return RecipeType.STONECUTTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    @Override
    public List<RecipeDisplay> display() {
        // The station slot is empty here, where the game shows the stonecutter.
        return List.of(new StonecutterRecipeDisplay(input.display(), new SlotDisplay.ItemStackSlotDisplay(result), SlotDisplay.Empty.INSTANCE));
    }
}
