// Stand-in for Minecraft's recipe display: the slots a recipe viewer shows, with the result and the station.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
