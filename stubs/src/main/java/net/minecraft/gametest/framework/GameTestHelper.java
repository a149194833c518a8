// Stand-in for Minecraft's game test helper: a running test's level, its place in it, and how it ends.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Runnable> tickListeners = new ArrayList<>();
    private boolean succeeded;

    GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** A position relative to the test's structure, in the level. */
    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    /** The block entity at a relative position; the test fails when there is none of that class. */
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos, Class<T> type) {
        BlockEntity blockEntity = level.getBlockEntity(absolutePos(pos));
        if (!type.isInstance(blockEntity)) {
            fail("Expected a " + type.getSimpleName() + " at " + pos.toShortString() + ", found " + blockEntity);
        }
        return type.cast(blockEntity);
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Runs {@code listener} on every tick until the test ends. */
    public void onEachTick(Runnable listener) {
        tickListeners.add(listener);
    }

    boolean hasSucceeded() {
        return succeeded;
    }

    void tick() {
        for (Runnable listener : List.copyOf(tickListeners)) {
            if (succeeded) {
                return;
            }
            listener.run();
        }
    }
}
