// Stand-in for Minecraft's reloadable server resources: the recipe manager and commands a data load serves.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.world.item.crafting.RecipeManager;

public final class ReloadableServerResources {
    public ReloadableServerResources(RecipeManager recipes, Commands commands) {
    }
}
