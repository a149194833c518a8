// Stand-in for Minecraft's level: a world with its registries, fuel values, blocks and block entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FuelValues;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final RegistryAccess registryAccess;
    private long gameTime;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    protected Level(RegistryAccess registryAccess, boolean isClientSide) {
        this.registryAccess = registryAccess;
    }

    private final Holder<Biome> biome = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")), new Biome(Biome.Precipitation.RAIN, 0.8f));
    private final List<Entity> entities = new ArrayList<>();
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private Difficulty difficulty = Difficulty.NORMAL;

    /** The stand-in world has one level, the overworld. */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    /** The flat world is plains throughout. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = blocks.get(pos);
        return placed != null ? placed : generated(pos);
    }

    /** The block the world has at a position nothing was placed at: air, unless the level generates ground. */
    protected BlockState generated(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    public int getMinY() {
        return -64;
    }

    /** The highest block position of the level. */
    public int getMaxY() {
        return 319;
    }

    /** Open to the sky unless a block stands somewhere above. */
    public boolean canSeeSky(BlockPos pos) {
        return blocks.entrySet().stream().noneMatch(e -> e.getKey().getX() == pos.getX() && e.getKey().getZ() == pos.getZ()
                && e.getKey().getY() > pos.getY() && !e.getValue().isAir());
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? canSeeSky(pos) ? 15 : 0 : 0;
    }

    /** Sky light dimmed for the time of day, or block light, whichever is more. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        long time = Math.floorMod(dayTime, 24000L);
        int darken = time >= 13000 && time < 23000 ? 11 : 0;
        return Math.max(getBrightness(LightLayer.SKY, pos) - darken, getBrightness(LightLayer.BLOCK, pos));
    }

    public int getSeaLevel() {
        return -63;
    }

    /** Ticks the level has run. */
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long value) {
        gameTime = value;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long value) {
        dayTime = value;
    }

    public int getMoonPhase() {
        return (int) (Math.floorDiv(dayTime, 24000L) % 8);
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    /** Takes an entity out of the level, as when it moves to another. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Every living entity of the level, players included. */
    public List<Entity> getAllEntities() {
        return entities.stream().filter(Entity::isAlive).toList();
    }

    /** The entities in the box that pass the filter, leaving out {@code except}. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities.stream().filter(entity -> entity != except && entity.getBoundingBox().intersects(box)
                && filter.test(entity)).toList();
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        return entities.stream().filter(entity -> entity.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    /** One tick of the level: its clocks move on, every entity ticks, and the removed ones leave. */
    public void tick() {
        gameTime++;
        dayTime++;
        List.copyOf(entities).forEach(Entity::tick);
        entities.removeIf(entity -> entity instanceof Player ? entity.isRemoved() : !entity.isAlive());
    }

    /** Up to {@code limit} entities of the type test inside the box that pass the filter, added to {@code found}. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter,
                                               List<? super T> found, int limit) {
        for (Entity entity : entities) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) {
                found.add(cast);
                if (found.size() >= limit) {
                    return;
                }
            }
        }
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Read from the current item tags, so a data reload shows at once. */
    public FuelValues fuelValues() {
        return FuelValues.vanillaBurnTimes();
    }

    /**
     * Places a block (air too, over the generated ground): the block entity there is removed, and a block that holds
     * one gets a new block entity, which is loaded into this level.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockEntity old = blockEntities.remove(at);
        if (old != null) {
            old.setRemoved();
        }
        blocks.put(at, state);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(at, created);
                created.onLoad();
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** The block entities in the level. */
    public Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }
}
