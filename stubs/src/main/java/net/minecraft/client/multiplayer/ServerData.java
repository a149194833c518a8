// Stand-in for the game's entry of a multiplayer server: its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
