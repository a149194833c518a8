// Stand-in for Minecraft's recipe input: the type a recipe is matched against.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
