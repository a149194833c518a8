// Stand-in for Minecraft's concentric-rings placement: {@code count} starts on rings around the world's centre.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    private final int distance;
    private final int count;

    public ConcentricRingsStructurePlacement(int distance, int count) {
        this.distance = distance;
        this.count = count;
    }

    /** The ring's radius, in chunks. */
    public int distance() {
        return distance;
    }

    public int count() {
        return count;
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return state.getRingPositionsFor(this).stream().anyMatch(pos -> pos.x() == chunkX && pos.z() == chunkZ);
    }
}
