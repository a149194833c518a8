package com.lowdragmc.lowdraglib2.syncdata.holder.blockentity;

import com.lowdragmc.lowdraglib2.async.AsyncThreadData;
import com.lowdragmc.lowdraglib2.async.IAsyncLogic;
import com.lowdragmc.lowdraglib2.networking.s2c.SPacketAutoSyncBlockEntity;
import com.lowdragmc.lowdraglib2.syncdata.holder.IPersistManagedHolder;
import com.lowdragmc.lowdraglib2.syncdata.holder.ISyncMangedHolder;
import com.lowdragmc.lowdraglib2.syncdata.storage.IManagedStorage;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity whose managed fields are saved with it and synced to the clients watching its chunk. Once in a
 * server level it syncs on the level's async thread every period, until it is removed; its saved fields ride in its
 * save data and its synced fields in its update tag.
 */
public interface ISyncPersistRPCBlockEntity extends ISyncMangedHolder, IPersistManagedHolder, IAsyncLogic {
    private BlockEntity self() {
        return (BlockEntity) this;
    }

    @Override
    default IManagedStorage getRootStorage() {
        return getSyncStorage();
    }

    @Override
    default ChunkPos getTrackingPos() {
        return new ChunkPos(self().getBlockPos());
    }

    @Override
    default ServerLevel getServerLevel() {
        return (ServerLevel) self().getLevel();
    }

    @Override
    default SPacketAutoSyncBlockEntity createSyncPacket(BitSet changed, byte[] data, CompoundTag extra) {
        return new SPacketAutoSyncBlockEntity(self().getBlockPos(), self().getType(), changed, data, extra);
    }

    @Override
    default boolean isAsyncValid() {
        return !self().isRemoved() && self().getLevel() instanceof ServerLevel;
    }

    /**
     * Marks the block entity changed, so its chunk is saved: at once on the server thread; from the async thread
     * once per holder until the server thread has done it.
     */
    @Override
    default void notifyPersistence() {
        if (!(self().getLevel() instanceof ServerLevel level) || level.getServer().isSameThread()) {
            self().setChanged();
        } else if (PendingPersistence.schedule(self())) {
            level.getServer().execute(() -> {
                PendingPersistence.done(self());
                self().setChanged();
            });
        }
    }

    /** Starts syncing on the async thread of the server level the block entity is in. */
    default void attachToAsyncThread() {
        if (self().getLevel() instanceof ServerLevel level) {
            AsyncThreadData.getOrCreate(level).addAsyncLogic(this);
        }
    }

    /** One period on the async thread: syncs while valid, and leaves the thread once the block entity is removed. */
    @Override
    default void asyncTick(long periodID) {
        if (self().isRemoved()) {
            if (self().getLevel() instanceof ServerLevel level) {
                AsyncThreadData.getOrCreate(level).removeAsyncLogic(this);
            }
            return;
        }
        if (isAsyncValid()) {
            sync(false);
        }
    }
}
