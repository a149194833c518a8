// Stand-in for NeoForge's event posted when the client has received the recipes from the server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RecipesReceivedEvent extends Event {
}
