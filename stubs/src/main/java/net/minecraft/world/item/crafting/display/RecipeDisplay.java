// Stand-in for Minecraft's recipe display: what a recipe viewer shows, with the result and the station it is made at.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
