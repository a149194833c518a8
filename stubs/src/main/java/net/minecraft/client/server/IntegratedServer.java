// Stand-in for the singleplayer server that runs inside the client: after each data load it sends tags and recipes to the client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

public class IntegratedServer extends MinecraftServer {

    public IntegratedServer(Path gameDir) {
        super(gameDir);
    }

    /** Sends the tags and recipes to the client; it receives them on its own thread at the next tick. */
    public void sendDataToClient() {
        Minecraft.getInstance().execute(() -> {
            NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ClientPacketReceived());
            NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(RecipeMap.create(getRecipeManager().getRecipes())));
        });
    }

    @Override
    protected void onDataReloaded() {
        sendDataToClient();
    }
}
