// Stand-in for Minecraft's placed structure: which structure, the chunk it starts in, and whether there is one.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public record StructureStart(@Nullable Structure structure, ChunkPos getChunkPos) {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0));

    public boolean isValid() {
        return structure != null;
    }
}
