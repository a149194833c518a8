/*
 * Block entity with a fixed set of persisted, desc-synced fields used to measure sync cost: flags,
 * tier, energy, facings, mode, item and fluid handlers, and a nested Part. work(tick) changes a
 * predictable subset of these fields on each call. setChanged is timed and counted, both globally
 * and per instance, and createSyncPacket passes each packet it builds to an optional static
 * listener. syncEnabled lets a test mark async sync invalid.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench;

import com.lowdragmc.lowdraglib2.CommonProxy;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.annotation.DescSynced;
import com.lowdragmc.lowdraglib2.syncdata.annotation.Persisted;
import com.lowdragmc.lowdraglib2.syncdata.holder.blockentity.ISyncPersistRPCBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.storage.FieldManagedStorage;
import com.lowdragmc.lowdraglib2.test.gametest.syncdata.SyncProbeHolder;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnstableApiUsage")
public class SyncBenchBlockEntity extends BlockEntity implements ISyncPersistRPCBlockEntity {
    /**
     * These totals are shared by all instances and held in atomics, so updates made from any
     * thread are added, not lost.
     */
    public static final AtomicLong SET_CHANGED_CALLS = new AtomicLong();
    public static final AtomicLong SET_CHANGED_NANOS = new AtomicLong();
    /**
     * Volatile, and read once into a local in createSyncPacket, so clearing it between the check
     * and the call cannot cause a null dereference.
     */
    @Nullable
    public static volatile Consumer<SPacketAutoSyncBlockEntity> packetListener;

    @Getter
    private final FieldManagedStorage syncStorage = new FieldManagedStorage(this);

    // When false, async sync is reported as invalid for this block entity.
    public volatile boolean syncEnabled = true;

    // Number of setChanged calls on this instance.
    public int setChangedCalls;

    @Persisted @DescSynced public boolean working;
    @Persisted @DescSynced public boolean active;
    @Persisted @DescSynced public boolean allowOutput = true;
    @Persisted @DescSynced public int tier = 1;
    @Persisted @DescSynced public long energy = 100_000;
    @Persisted @DescSynced public Direction facing = Direction.NORTH;
    @Persisted @DescSynced public Direction outputFacing = Direction.SOUTH;
    @Persisted @DescSynced public SyncBenchProfiles.Mode mode = SyncBenchProfiles.Mode.AUTO;

    @Persisted @DescSynced public final ItemStacksResourceHandler importItems = new ItemStacksResourceHandler(9);
    @Persisted @DescSynced public final ItemStacksResourceHandler exportItems = new ItemStacksResourceHandler(9);
    @Persisted @DescSynced public final FluidStacksResourceHandler tank = new FluidStacksResourceHandler(1, 16_000);
    /**
     * The part forwards its persistence notices to this entity's notifyPersistence.
     */
    @Persisted @DescSynced public final SyncProbeHolder.Part logic = new SyncProbeHolder.Part(this::notifyPersistence);

    public SyncBenchBlockEntity(BlockPos pos, BlockState blockState) {
        super(CommonProxy.SYNC_BENCH_BE_TYPE.get(), pos, blockState);
        // The nine import slots start with iron ingots in counts 16 to 24.
        for (int i = 0; i < importItems.size(); i++) {
            importItems.set(i, ItemResource.of(Items.IRON_INGOT), 16 + i);
        }
        // The tank starts half full, with 8,000 of 16,000 units of water.
        tank.set(0, FluidResource.of(Fluids.WATER), 8_000);
    }

    public void work(long tick) {
        // Progress cycles from 0 to duration-1; for example, tick 450 with duration 200 gives 50.
        logic.progress = (int) (tick % logic.duration);
        working = true;
        // Energy drops by 32 on every call, with no lower bound.
        energy -= 32;
        if (tick % 20 == 0) {
            // Every 20 ticks, slot 0 is set to ((tick/20) mod 64)+1, which stays in the range 1 to
            // 64. For example, tick 1300 gives 65 mod 64 + 1 = 2.
            exportItems.set(0, ItemResource.of(Items.IRON_INGOT), (int) ((tick / 20) % 64) + 1);
        }
    }

    @Override
    public boolean isAsyncValid() {
        // Async sync is valid only when the flag is set and the default check also passes.
        return syncEnabled && ISyncPersistRPCBlockEntity.super.isAsyncValid();
    }

    @Override
    public void setChanged() {
        long start = System.nanoTime();
        // Only the inherited call is timed; the counters are updated after the timing ends.
        super.setChanged();
        SET_CHANGED_NANOS.addAndGet(System.nanoTime() - start);
        SET_CHANGED_CALLS.incrementAndGet();
        setChangedCalls++;
    }

    @Override
    public SPacketAutoSyncBlockEntity createSyncPacket(BitSet changed, byte[] data, CompoundTag extra) {
        // The packet is built by the default implementation and then shown to the listener before
        // being returned unchanged.
        var packet = ISyncPersistRPCBlockEntity.super.createSyncPacket(changed, data, extra);
        var listener = packetListener;
        if (listener != null) {
            listener.accept(packet);
        }
        return packet;
    }
}
