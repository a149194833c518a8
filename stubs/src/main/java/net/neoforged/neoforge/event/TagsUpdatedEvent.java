// Stand-in for NeoForge's tag reload events; the client one is posted when tags arrive from the server.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TagsUpdatedEvent extends Event {

    protected TagsUpdatedEvent() {
    }

    public static class ClientPacketReceived extends TagsUpdatedEvent {
    }
}
