// Stand-in for Minecraft's chunk generator: the flat world's biome source and the structure sets it places.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final List<StructureSet> structureSets;

    public ChunkGenerator(BiomeSource biomeSource, List<StructureSet> structureSets) {
        this.biomeSource = biomeSource;
        this.structureSets = List.copyOf(structureSets);
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public List<StructureSet> structureSets() {
        return structureSets;
    }

    /** Structures sharing one placement; a chunk the placement picks gets the first of them its biome allows. */
    public record StructureSet(List<Holder<Structure>> structures, StructurePlacement placement) {
    }
}
