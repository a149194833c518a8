// Stand-in for Minecraft's placement info: the ingredients a recipe places in a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients) {
    public static PlacementInfo create(Ingredient ingredient) {
        return new PlacementInfo(List.of(ingredient));
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return new PlacementInfo(List.copyOf(ingredients));
    }
}
