// Stand-in for Minecraft's chunk ticket levels: 33 loads a chunk fully, higher levels load it less far.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
    private static final int FULL = 33;

    private ChunkLevel() {
    }

    public static int byStatus(FullChunkStatus status) {
        return switch (status) {
            case INACCESSIBLE -> FULL + 1;
            case FULL -> FULL;
            case BLOCK_TICKING -> FULL - 1;
            case ENTITY_TICKING -> FULL - 2;
        };
    }

    public static int byStatus(ChunkStatus status) {
        return FULL + status.distance();
    }
}
