// Stand-in for LDLib2's server-side scenario context: the server, its players, block entities and a key-value store.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class ServerContext {
    private final MinecraftServer server;
    private final Map<String, Object> values;

    public ServerContext(MinecraftServer server) {
        this(server, new HashMap<>());
    }

    public ServerContext(MinecraftServer server, Map<String, Object> values) {
        this.server = server;
        this.values = values;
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

    public ServerPlayer player(String name) {
        for (ServerPlayer player : players()) {
            if (player.getScoreboardName().equals(name)) {
                return player;
            }
        }
        throw new IllegalStateException("no player " + name + " on the server");
    }

    /** The block entity of type {@code type} at {@code pos} in the overworld. */
    public <T> T blockEntity(BlockPos pos, Class<T> type) {
        throw new UnsupportedOperationException("block entities come with the syncdata issue (branch ldl)");
    }

    @Nullable
    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
