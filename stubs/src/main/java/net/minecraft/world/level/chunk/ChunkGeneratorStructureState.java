// Stand-in for Minecraft's structure placement state of a level: its seed, each structure's placements and the ring positions.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jetbrains.annotations.Nullable;

public class ChunkGeneratorStructureState {
    private final long seed;
    private final List<ChunkGenerator.StructureSet> sets;
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> rings = new ConcurrentHashMap<>();

    public ChunkGeneratorStructureState(long seed, List<ChunkGenerator.StructureSet> sets) {
        this.seed = seed;
        this.sets = sets;
    }

    public long getLevelSeed() {
        return seed;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return sets.stream().filter(set -> set.structures().contains(structure)).map(ChunkGenerator.StructureSet::placement).toList();
    }

    /** The placement's positions: evenly round a ring of its distance, turned by the seed. */
    @Nullable
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Here all count positions lie on one circle of radius distance, evenly spaced around it,
        // and the result is never null; the game spreads them over several rings and nudges each
        // toward a preferred biome.
        return rings.computeIfAbsent(placement, ring -> {
            double turn = new Random(seed).nextDouble() * Math.PI * 2;
            List<ChunkPos> positions = new ArrayList<>();
            for (int i = 0; i < ring.count(); i++) {
                double angle = turn + i * Math.PI * 2 / ring.count();
                positions.add(new ChunkPos((int) Math.round(Math.cos(angle) * ring.distance()),
                        (int) Math.round(Math.sin(angle) * ring.distance())));
            }
            return List.copyOf(positions);
        });
    }
}
