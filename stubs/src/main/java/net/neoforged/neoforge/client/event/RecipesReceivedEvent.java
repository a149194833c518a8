// Stand-in for NeoForge's event posted when the client has received the recipes from the server.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.bus.api.Event;

public class RecipesReceivedEvent extends Event {
    private final RecipeMap recipeMap;

    public RecipesReceivedEvent(RecipeMap recipeMap) {
        this.recipeMap = recipeMap;
    }

    /** The recipes the client received. */
    public RecipeMap getRecipeMap() {
        return recipeMap;
    }
}
