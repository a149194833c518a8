// Stand-in for Minecraft's chunk map: which players see which chunks, by their view distance.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** The server's view distance in chunks, the game's default. */
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players in this level whose view distance reaches {@code pos}; only those at its edge when asked. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return level.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == level)
                .filter(player -> {
                    ChunkPos at = new ChunkPos(player.blockPosition());
                    int distance = Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z()));
                    return boundaryOnly ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE;
                })
                .toList();
    }
}
