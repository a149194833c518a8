/*
 * A block that remembers its most recently constructed instance in a static field and gives each
 * placed copy a SyncTestBlockEntity.
 */
package com.lowdragmc.lowdraglib2.test.gametest.syncdata;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The framework block carrier.
 */
public class SyncTestBlock extends Block implements EntityBlock {

    /**
     * Every construction overwrites this, so it holds the last instance built and stays null until
     * one is.
     */
    public static SyncTestBlock BLOCK;

    public SyncTestBlock(BlockBehaviour.Properties properties) {
        super(properties.destroyTime(2.0f));
        BLOCK = this;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A new entity for every call, so each placed block carries its own synced state.
        return new SyncTestBlockEntity(pos, state);
    }
}
