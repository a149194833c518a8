// Stand-in for Minecraft's section position: a 16-block cube, and the block-to-section arithmetic.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

public record SectionPos(int x, int y, int z) {
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    /** The lowest section of a chunk. */
    public static SectionPos bottomOf(ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().x(), blockToSectionCoord(chunk.getMinY()), chunk.getPos().z());
    }
}
