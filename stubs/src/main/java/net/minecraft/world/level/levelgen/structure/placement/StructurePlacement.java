// Stand-in for Minecraft's structure placement: which chunks a set of structures may start in.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {

    /** Whether a structure of this placement starts in the chunk. */
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /** Where a locate points for a start in the chunk: its north-west corner at height 0. */
    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ());
    }
}
