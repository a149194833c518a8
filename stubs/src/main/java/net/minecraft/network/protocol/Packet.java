// Stand-in for Minecraft's packet: one message between the client and the server.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
