// Stand-in for Minecraft's recipe display: what a recipe viewer shows, with the result.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();
}
