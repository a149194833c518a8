// Stand-in for Minecraft's structure lookups of a level: the structures placed, and the starts its generated chunks hold.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jetbrains.annotations.Nullable;

public class StructureManager {
    private record Placed(Holder<Structure> structure, BlockPos from, BlockPos to) {
        boolean contains(BlockPos pos) {
            return pos.getX() >= from.getX() && pos.getX() <= to.getX() && pos.getY() >= from.getY()
                    && pos.getY() <= to.getY() && pos.getZ() >= from.getZ() && pos.getZ() <= to.getZ();
        }
    }

    private final List<Placed> placed = new CopyOnWriteArrayList<>();
    /** The structures starting in each generated chunk; a chunk not here was never generated. */
    private final Map<ChunkPos, Set<Structure>> generated = new ConcurrentHashMap<>();

    public void place(Holder<Structure> structure, BlockPos from, BlockPos to) {
        placed.add(new Placed(structure, from, to));
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> predicate) {
        return placed.stream().filter(p -> p.contains(pos) && predicate.test(p.structure)).findFirst()
                .map(p -> new StructureStart(p.structure.value(), new ChunkPos(p.from))).orElse(StructureStart.INVALID_START);
    }

    /** Notes a chunk's generation: the structures that start in it. */
    public void generated(ChunkPos chunk, Set<Structure> starts) {
        generated.put(chunk, Set.copyOf(starts));
    }

    /** Whether the structure starts in the chunk, as far as the generated chunks tell. */
    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement,
                                                       boolean skipKnown) {
        Set<Structure> starts = generated.get(chunk);
        if (starts == null) {
            return StructureCheckResult.CHUNK_LOAD_NEEDED;
        }
        return starts.contains(structure) ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    @Nullable
    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }
}
