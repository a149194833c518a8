// Stand-in for LDLib2's block info: a block state to place in a virtual level.
package com.lowdragmc.lowdraglib2.utils.data;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record BlockInfo(BlockState blockState) {

    public static BlockInfo fromBlock(Block block) {
        return new BlockInfo(block.defaultBlockState());
    }
}
