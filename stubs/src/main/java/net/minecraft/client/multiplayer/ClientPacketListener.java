// Stand-in for the client's connection to the server: the registries the server sent.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {

    private final RegistryAccess registryAccess;
    private final ClientAdvancements advancements = new ClientAdvancements();

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The levels of the world the client is in: the one it stands in, as the stand-in world has one. */
    public Set<ResourceKey<Level>> levels() {
        Level level = Minecraft.getInstance().level;
        return level == null ? Set.of() : Set.of(level.dimension());
    }

    public ClientAdvancements getAdvancements() {
        return advancements;
    }
}
