// Stand-in for Minecraft's chunk source of a server level: it generates chunks on request (their structure starts),
// keeps the tickets that hold chunks loaded, and holds the level's chunk map.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerChunkCache {
    private static final TagKey<Structure> VILLAGE = TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("village"));

    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    /**
     * Built without the seed, whereas vanilla's random state is derived from the world seed and
     * noise settings.
     */
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState structureState;
    private final Map<ChunkPos, ChunkAccess> chunks = new ConcurrentHashMap<>();
    /** Tickets held per chunk, by type and radius. */
    private final Map<ChunkPos, Map<String, Integer>> tickets = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.chunkMap = new ChunkMap(level);
        this.level = level;
        this.generator = generator;
        this.structureState = new ChunkGeneratorStructureState(seed, generator.structureSets());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return structureState;
    }

    /**
     * Tickets are only counted here, keyed by type and radius. Unlike vanilla, they load no
     * chunks, and removing them unloads none.
     */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfAbsent(pos, key -> new ConcurrentHashMap<>()).merge(type + "/" + radius, 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(pos, (key, held) -> {
            held.computeIfPresent(type + "/" + radius, (ticket, count) -> count == 1 ? null : count - 1);
            return held.isEmpty() ? null : held;
        });
    }

    /** The chunk, generated as far as its structure starts when it is new. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        ChunkPos pos = new ChunkPos(x, z);
        // The status argument is ignored: a new chunk gets only its structure starts, whereas
        // vanilla generates up to the requested status. The future is already complete when
        // returned.
        ChunkAccess chunk = create ? chunks.computeIfAbsent(pos, this::generate) : chunks.get(pos);
        return CompletableFuture.completedFuture(chunk == null ? ChunkResult.error("Chunk not there") : ChunkResult.of(chunk));
    }

    /** Starts the structures whose placement picks the chunk and whose biome fits its middle. */
    private ChunkAccess generate(ChunkPos pos) {
        ChunkAccess chunk = new ChunkAccess(pos, level.getMinY());
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getMinBlockX() + 8), 0,
                QuartPos.fromBlock(pos.getMinBlockZ() + 8), randomState.sampler());
        Set<Structure> started = new HashSet<>();
        for (ChunkGenerator.StructureSet set : generator.structureSets()) {
            if (!set.placement().isStructureChunk(structureState, pos.x(), pos.z())) {
                continue;
            }
            // The first structure of the set that fits the biome starts, whereas vanilla chooses
            // among a set's structures by weight.
            set.structures().stream().filter(structure -> structure.value().allowedIn(biome)).findFirst().ifPresent(structure -> {
                chunk.setStartForStructure(structure.value(), new StructureStart(structure.value(), pos));
                started.add(structure.value());
                level.structureManager().place(structure, new BlockPos(pos.getMinBlockX(), level.getMinY(),
                        pos.getMinBlockZ()), new BlockPos(pos.getMinBlockX() + 47, level.getMinY() + 32,
                        pos.getMinBlockZ() + 47));
                // A village's bell, its meeting point, stands in the middle of its first chunk.
                if (structure.is(VILLAGE)) {
                    level.getPoiManager().add(new BlockPos(pos.getMinBlockX() + 8, ServerLevel.SURFACE + 1,
                            pos.getMinBlockZ() + 8), PoiTypes.MEETING);
                }
            });
        }
        level.structureManager().generated(pos, started);
        return chunk;
    }
}
