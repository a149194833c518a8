// Stand-in for Minecraft's reloadable server resources.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.world.item.crafting.RecipeManager;

public final class ReloadableServerResources {
    public ReloadableServerResources(RecipeManager recipes, Commands commands) {
    }
}
