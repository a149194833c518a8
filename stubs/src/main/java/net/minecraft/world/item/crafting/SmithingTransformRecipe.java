// Stand-in for Minecraft's smithing transform recipe: template + base + addition turn into the result.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;

public record SmithingTransformRecipe(Optional<Ingredient> template, Ingredient base, Optional<Ingredient> addition, ItemStack result)
        implements SmithingRecipe {
    public static final MapCodec<SmithingTransformRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.optionalFieldOf("template").forGetter(SmithingTransformRecipe::template),
            Ingredient.CODEC.fieldOf("base").forGetter(SmithingTransformRecipe::base),
            Ingredient.CODEC.optionalFieldOf("addition").forGetter(SmithingTransformRecipe::addition),
            ItemStack.CODEC.fieldOf("result").forGetter(SmithingTransformRecipe::result)
    ).apply(i, SmithingTransformRecipe::new));

    @Override
    public RecipeSerializer<SmithingTransformRecipe> getSerializer() {
        return RecipeSerializer.SMITHING_TRANSFORM;
    }

    @Override
    public RecipeType<SmithingTransformRecipe> getType() {
        return RecipeType.SMITHING;
    }

    @Override
    public PlacementInfo placementInfo() {
        List<Ingredient> list = new ArrayList<>();
        template.ifPresent(list::add);
        list.add(base);
        addition.ifPresent(list::add);
        // An absent template or addition is left out, so the list holds one to three entries; the
        // game keeps all three slots by passing the optionals.
        return PlacementInfo.create(list);
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new SmithingRecipeDisplay(template.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE), base.display(),
                addition.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE), new SlotDisplay.ItemStackSlotDisplay(result),
                SlotDisplay.Empty.INSTANCE));
    }

    @Override
    public Optional<Ingredient> templateIngredient() {
        return template;
    }

    @Override
    public Ingredient baseIngredient() {
        return base;
    }

    @Override
    public Optional<Ingredient> additionIngredient() {
        return addition;
    }
}
