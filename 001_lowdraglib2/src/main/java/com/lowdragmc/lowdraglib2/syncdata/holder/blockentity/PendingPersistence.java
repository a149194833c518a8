package com.lowdragmc.lowdraglib2.syncdata.holder.blockentity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The block entities whose {@code setChanged} is queued for the server thread, so that changes found in one period
 * queue it once.
 */
final class PendingPersistence {
    private static final Set<BlockEntity> PENDING = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private PendingPersistence() {
    }

    /** True when the block entity was not queued yet, and is now. */
    static boolean schedule(BlockEntity blockEntity) {
        return PENDING.add(blockEntity);
    }

    static void done(BlockEntity blockEntity) {
        PENDING.remove(blockEntity);
    }
}
