// Stand-in for Minecraft's cooking recipes (smelting, blasting, smoking, campfire): one ingredient cooked into a result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/**
 * One record with a kind stands in for the game's separate smelting, blasting, smoking and
 * campfire recipe classes.
 */
public record AbstractCookingRecipe(Kind kind, String group, CookingBookCategory category, Ingredient input, ItemStack result,
                                    float experience, int cookingTime) implements Recipe<RecipeInput> {
    public static MapCodec<AbstractCookingRecipe> codec(Kind kind) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(AbstractCookingRecipe::group),
                CookingBookCategory.CODEC.fieldOf("category").orElse(CookingBookCategory.MISC).forGetter(AbstractCookingRecipe::category),
                Ingredient.CODEC.fieldOf("ingredient").forGetter(AbstractCookingRecipe::input),
                ItemStack.CODEC.fieldOf("result").forGetter(AbstractCookingRecipe::result),
                Codec.FLOAT.fieldOf("experience").orElse(0.0F).forGetter(AbstractCookingRecipe::experience),
                Codec.INT.fieldOf("cookingtime").orElse(kind.defaultCookingTime).forGetter(AbstractCookingRecipe::cookingTime)
        ).apply(i, (group, category, input, result, experience, time) -> new AbstractCookingRecipe(kind, group, category, input, result, experience, time)));
    }

    @Override
    public RecipeSerializer<AbstractCookingRecipe> getSerializer() {
        return switch (kind) {
            case SMELTING -> RecipeSerializer.SMELTING_RECIPE;
            case BLASTING -> RecipeSerializer.BLASTING_RECIPE;
            case SMOKING -> RecipeSerializer.SMOKING_RECIPE;
            case CAMPFIRE_COOKING -> RecipeSerializer.CAMPFIRE_COOKING_RECIPE;
        };
    }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() {
        return switch (kind) {
            case SMELTING -> RecipeType.SMELTING;
            case BLASTING -> RecipeType.BLASTING;
            case SMOKING -> RecipeType.SMOKING;
            case CAMPFIRE_COOKING -> RecipeType.CAMPFIRE_COOKING;
        };
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    @Override
    public List<RecipeDisplay> display() {
        // Only smelting names a station here, and the fuel slot is always empty, whereas the game
        // shows the blast furnace, smoker or campfire as the station and a slot for any fuel.
        Item station = kind == Kind.SMELTING ? Items.FURNACE : Items.AIR;
        return List.of(new FurnaceRecipeDisplay(input.display(), SlotDisplay.Empty.INSTANCE, new SlotDisplay.ItemStackSlotDisplay(result),
                station == Items.AIR ? SlotDisplay.Empty.INSTANCE : new SlotDisplay.ItemSlotDisplay(station.builtInRegistryHolder()),
                cookingTime, experience));
    }

    public enum Kind {
        SMELTING(200),
        BLASTING(100),
        SMOKING(100),
        CAMPFIRE_COOKING(600);

        private final int defaultCookingTime;

        Kind(int defaultCookingTime) {
            this.defaultCookingTime = defaultCookingTime;
        }
    }
}
