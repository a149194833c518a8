// Stand-in for Minecraft's entity: a named, identified thing in a level.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;

import org.jetbrains.annotations.Nullable;

public abstract class Entity implements ScoreHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    private final UUID uuid;
    private Level level;

    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    private final Set<String> tags = new HashSet<>();
    private final CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    public int tickCount;
    /**
     * Of these fields only removed changes here: the entity stays on the ground, never sneaks,
     * sprints, swims, is in water, burns or rides, and has no custom name.
     */
    private boolean onGround = true;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean inWater;
    private int remainingFireTicks;
    @Nullable
    private Component customName;
    @Nullable
    private Entity vehicle;

    /** The entity's network id, the same on the server and the client. */
    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    /** Whether the entity's type is in the tag. */
    public boolean is(TagKey<EntityType<?>> tag) {
        return type.is(tag);
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    /**
     * This and setXRot ignore their argument, unlike the game's entity.
     */
    public void setYRot(float yRot) {
    }

    public void setXRot(float xRot) {
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    /** The block the entity stands on. */
    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public boolean onGround() {
        return onGround;
    }

    /**
     * A fixed 0.6 by 1.8 box whatever the type's size, unlike the game's.
     */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3, position.y, position.z - 0.3, position.x + 0.3, position.y + 1.8, position.z + 0.3);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    /** Moves the entity into another level, as a dimension change does. */
    protected void setLevel(Level newLevel) {
        level = newLevel;
    }

    /** Runs once a tick while the entity is in a level. */
    public void tick() {
        tickCount++;
    }

    /** Killed outright: a living entity dies of it, any other entity is removed. */
    public void kill(ServerLevel serverLevel) {
        discard();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /** Data mods keep with the entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** The entity's saved data: its custom name, tags and the data mods keep with it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        if (customName != null) {
            tag.putString("CustomName", customName.getString());
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            tags.forEach(name -> list.add(StringTag.valueOf(name)));
            tag.put("Tags", list);
        }
        if (!persistentData.isEmpty()) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        return tag;
    }

    @Override
    public String getScoreboardName() {
        return uuid.toString();
    }

    @Nullable
    public PlayerTeam getTeam() {
        return level instanceof ServerLevel server ? server.getScoreboard().getPlayersTeam(getScoreboardName()) : null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /**
     * Never the custom name, which the game's entity gives first when it has one.
     */
    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    /**
     * This and setDeltaMovement ignore their argument, unlike the game's entity.
     */
    public void setNoGravity(boolean noGravity) {
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
    }
}
