// Stand-in for the client's copy of the world: a client-side level over the registries the connection received.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    public ClientLevel(RegistryAccess registryAccess) {
        super(registryAccess, true);
    }
}
