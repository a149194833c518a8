// Stand-in for the client's copy of the world: a client-side level over the registries the connection received, in the dimension the server last sent.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private ResourceKey<Level> dimension = OVERWORLD;

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess, true);
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }
}
