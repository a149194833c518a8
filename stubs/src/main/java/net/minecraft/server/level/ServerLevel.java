// Stand-in for Minecraft's server level: one dimension of the stand-in server, a flat world of bedrock, dirt and grass.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
    /** The flat world's top layer: grass at this height, dirt under it, bedrock at the bottom. */
    public static final int SURFACE = -61;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final StructureManager structureManager = new StructureManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PoiManager poiManager = new PoiManager();
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed) {
        super(server.registryAccess(), false);
        this.server = server;
        this.dimension = dimension;
        this.chunkSource = new ServerChunkCache(this, generator, seed);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Scoreboard getScoreboard() {
        return server.getScoreboard();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    @Override
    protected BlockState generated(BlockPos pos) {
        if (pos.getY() == getMinY()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (pos.getY() > getMinY() && pos.getY() < SURFACE) {
            return Blocks.DIRT.defaultBlockState();
        }
        return pos.getY() == SURFACE ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** The level's tick, after which the chunk map sends the watching players' clients what changed. */
    @Override
    public void tick() {
        super.tick();
        chunkSource.chunkMap.tick();
    }
}
