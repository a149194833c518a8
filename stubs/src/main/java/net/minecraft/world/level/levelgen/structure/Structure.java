// Stand-in for Minecraft's structure: the biomes it may start in.
package net.minecraft.world.level.levelgen.structure;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public class Structure {
    private final Set<Identifier> biomes;

    public Structure(Set<Identifier> biomes) {
        this.biomes = Set.copyOf(biomes);
    }

    public boolean allowedIn(Holder<Biome> biome) {
        return biome.unwrapKey().map(key -> biomes.contains(key.identifier())).orElse(false);
    }
}
