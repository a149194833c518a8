// Stand-in for NeoForge's payload context: the player on the receiving side (the sender on the server, the local player on the client).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
