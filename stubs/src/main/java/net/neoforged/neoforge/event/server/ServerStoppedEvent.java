// Stand-in for NeoForge's event posted once the server has stopped.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {

    public ServerStoppedEvent(MinecraftServer server) {
    }
}
