package com.lowdragmc.lowdraglib2.syncdata.rpc;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Who called an RPC method: a player on the server, or the server itself.
 *
 * @param player the calling player, or null when the server called
 */
public record RPCSender(@Nullable ServerPlayer player) {
    @Nullable
    public ServerPlayer asPlayer() {
        return player;
    }
}
