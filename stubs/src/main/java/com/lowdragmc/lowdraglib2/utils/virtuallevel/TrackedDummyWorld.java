// Stand-in for LDLib2's virtual level: the blocks and entities placed in it, for scenes to show.
package com.lowdragmc.lowdraglib2.utils.virtuallevel;

import com.lowdragmc.lowdraglib2.utils.data.BlockInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TrackedDummyWorld extends Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public TrackedDummyWorld() {
        super(Minecraft.getInstance().level.registryAccess(), true);
    }

    public void addBlock(BlockPos pos, BlockInfo info) {
        setBlockAndUpdate(pos, info.blockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (state.getBlock() == Blocks.AIR) {
            return blocks.remove(pos) != null;
        }
        return !state.equals(blocks.put(pos, state));
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }
}
