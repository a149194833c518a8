// Stand-in for LDLib2's server-side scenario context: the server, its players (by client name too), block entities and a key-value store.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class ServerContext {
    private final MinecraftServer server;
    private final Map<String, Object> values;
    private final Map<String, ServerPlayer> clients;

    public ServerContext(MinecraftServer server) {
        this(server, new HashMap<>(), Map.of());
    }

    /** A context whose {@link #player(String)} knows each client's player by the client's name. */
    public ServerContext(MinecraftServer server, Map<String, Object> values, Map<String, ServerPlayer> clients) {
        this.server = server;
        this.values = values;
        this.clients = clients;
    }

    public MinecraftServer server() {
        return server;
    }

    public Iterable<ServerPlayer> players() {
        return List.copyOf(server.getPlayerList().getPlayers());
    }

    public ServerPlayer player() {
        return server.getPlayerList().getPlayers().getFirst();
    }

    /** The player of the client named {@code name}, else the player of that name. */
    public ServerPlayer player(String name) {
        ServerPlayer client = clients.get(name);
        if (client != null) {
            return client;
        }
        for (ServerPlayer player : players()) {
            if (player.getScoreboardName().equals(name)) {
                return player;
            }
        }
        throw new IllegalStateException("no player " + name + " on the server");
    }

    /** The block entity of type {@code type} at {@code pos} in the overworld; throws when there is none. */
    public <T> T blockEntity(BlockPos pos, Class<T> type) {
        BlockEntity blockEntity = server.overworld().getBlockEntity(pos);
        if (!type.isInstance(blockEntity)) {
            throw new IllegalStateException("no " + type.getSimpleName() + " at " + pos.toShortString()
                    + (blockEntity == null ? "" : " (a " + blockEntity.getClass().getSimpleName() + ")"));
        }
        return type.cast(blockEntity);
    }

    @Nullable
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
