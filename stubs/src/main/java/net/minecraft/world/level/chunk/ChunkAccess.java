// Stand-in for Minecraft's chunk: its position and the structures that start in it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jetbrains.annotations.Nullable;

public class ChunkAccess {
    private final ChunkPos pos;
    private final int minY;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();

    public ChunkAccess(ChunkPos pos, int minY) {
        this.pos = pos;
        this.minY = minY;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return minY;
    }

    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    /**
     * Only stores the start; Minecraft's chunk also marks itself unsaved here.
     */
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }
}
