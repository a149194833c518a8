// Stand-in for Minecraft's block state: a block's one state in the stand-in game.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime();
    }

    public int getLightEmission() {
        return block.properties().lightEmission();
    }

    public boolean requiresCorrectToolForDrops() {
        return block.properties().requiresTool();
    }

    public Block getBlock() {
        return block;
    }

    public Holder<Block> typeHolder() {
        return block.builtInRegistryHolder();
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
