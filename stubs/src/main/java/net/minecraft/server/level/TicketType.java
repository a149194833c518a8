// Stand-in for Minecraft's chunk ticket type: how long a ticket lasts (0 for until removed) and its flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
