// Stand-in for Minecraft's block state: a block with a value for each property the state has (the stand-in blocks declare none).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike the game's codec, which also writes a Properties entry beside Name, CODEC here keeps only
 * the block's name and decodes every block to its default state.
 */
public final class BlockState {
    /** {@code {"Name": "minecraft:stone"}}: each block has one state here. */
    public static final Codec<BlockState> CODEC = BuiltInRegistries.BLOCK.byNameCodec().fieldOf("Name")
            .xmap(Block::defaultBlockState, BlockState::getBlock).codec();

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block) {
        this(block, Map.of());
    }

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** The fluid the block holds: water and lava blocks hold theirs, the rest none. */
    public FluidState getFluidState() {
        // Only the water and lava blocks hold a fluid here, whereas in the game the block decides,
        // so waterlogged blocks hold water too.
        return new FluidState(block == Blocks.WATER ? Fluids.WATER : block == Blocks.LAVA ? Fluids.LAVA : Fluids.EMPTY);
    }

    /** Air and liquids have no block model; the rest draw theirs. */
    public RenderShape getRenderShape() {
        return block == Blocks.AIR || !getFluidState().isEmpty() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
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

    public Holder<Block> typeHolder() {
        return block.builtInRegistryHolder();
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
