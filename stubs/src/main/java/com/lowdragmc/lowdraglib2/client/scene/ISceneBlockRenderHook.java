// Stand-in for LDLib2's scene block hook: changes how a scene's blocks are compiled.
package com.lowdragmc.lowdraglib2.client.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface ISceneBlockRenderHook {
    /** The colour a block is tinted with when it is compiled. */
    default int getColorMultiplier(Level world, BlockPos pos, BlockState state) {
        return 0xFFFFFFFF;
    }
}
