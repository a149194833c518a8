// Stand-in for Minecraft's chunk map: which players see which chunks, by their view distance, and what their clients were sent of them.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ChunkMap {
    /** The server's view distance in chunks, the game's default. */
    private static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    /** Per player, the server's block entities its client was sent, by position. */
    private final Map<ServerPlayer, Map<BlockPos, BlockEntity>> sent = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players in this level whose view distance reaches {@code pos}; only those at its edge when asked. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean boundaryOnly) {
        return level.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == level)
                .filter(player -> {
                    int distance = distance(player, pos);
                    return boundaryOnly ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE;
                })
                .toList();
    }

    private static int distance(ServerPlayer player, ChunkPos pos) {
        ChunkPos at = new ChunkPos(player.blockPosition());
        return Math.max(Math.abs(at.x() - pos.x()), Math.abs(at.z() - pos.z()));
    }

    /**
     * Sends each player's client what the chunk and block update packets carry of its watched chunks: a block entity
     * new to the client comes with its block and is loaded from its update tag; one gone from the server, or in a
     * chunk the player no longer watches, is dropped from the client's level with its block.
     */
    public void tick() {
        List<ServerPlayer> players = level.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.level() == level).toList();
        sent.keySet().retainAll(players);
        for (ServerPlayer player : players) {
            Player client = player.connection.client();
            if (client == null) {
                continue;
            }
            Level clientLevel = client.level();
            Map<BlockPos, BlockEntity> known = sent.computeIfAbsent(player, p -> new HashMap<>());
            known.entrySet().removeIf(entry -> {
                BlockEntity blockEntity = entry.getValue();
                boolean keep = level.getBlockEntity(entry.getKey()) == blockEntity
                        && distance(player, new ChunkPos(entry.getKey())) <= VIEW_DISTANCE;
                if (!keep) {
                    clientLevel.setBlock(entry.getKey(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                return !keep;
            });
            for (BlockEntity blockEntity : List.copyOf(level.blockEntities())) {
                BlockPos pos = blockEntity.getBlockPos();
                if (known.containsKey(pos) || distance(player, new ChunkPos(pos)) > VIEW_DISTANCE) {
                    continue;
                }
                clientLevel.setBlock(pos, blockEntity.getBlockState(), Block.UPDATE_ALL);
                BlockEntity copy = clientLevel.getBlockEntity(pos);
                if (copy != null) {
                    copy.loadWithComponents(blockEntity.getUpdateTag(level.registryAccess()), clientLevel.registryAccess());
                }
                known.put(pos, blockEntity);
            }
        }
    }
}
