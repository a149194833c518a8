// Stand-in for Minecraft's chunk generation steps, as far as the stand-in names them.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(10);

    private final int distance;

    private ChunkStatus(int distance) {
        this.distance = distance;
    }

    /** How many steps before a full chunk this one is. */
    public int distance() {
        return distance;
    }
}
