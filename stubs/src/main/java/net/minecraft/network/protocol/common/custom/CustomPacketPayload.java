// Stand-in for Minecraft's custom payload: a mod's network message.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
}
