/*
 * A block whose entity is a SyncBenchBlockEntity; each construction stores the new block in a
 * static field.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata.bench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SyncBenchBlock extends Block implements EntityBlock {
    /**
     * Holds the most recently constructed block and stays null until one is built.
     */
    public static SyncBenchBlock BLOCK;

    public SyncBenchBlock(BlockBehaviour.Properties properties) {
        // Destroy time 2.0 is set on the caller's properties and overrides any value they carried.
        super(properties.destroyTime(2.0f));
        BLOCK = this;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SyncBenchBlockEntity(pos, state);
    }
}
