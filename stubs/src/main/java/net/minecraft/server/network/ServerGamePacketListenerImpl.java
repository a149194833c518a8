// Stand-in for Minecraft's server side of a player's connection: sends packets to that player's client.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;
    @Nullable
    private Player client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Connects the client whose player is {@code client} at the other end. */
    public void setClient(Player client) {
        this.client = client;
    }

    /** The player of the client at the other end: the one connected, else the game's own client's when it plays this player. */
    @Nullable
    public Player client() {
        if (client != null) {
            return client;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())
                ? minecraft.player : null;
    }

    /** Whether the client takes payloads of this type: both sides run the same mods here, so those registered. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.hasChannel(type);
    }

    /** Custom payloads pass through their stream codec and are handled on the client's thread; with no client they go nowhere. */
    public void send(Packet<?> packet) {
        if (packet instanceof ClientboundCustomPayloadPacket custom && client() != null) {
            NetworkRegistry.sendToClient(custom.payload(), server.registryAccess(), client());
        }
    }
}
