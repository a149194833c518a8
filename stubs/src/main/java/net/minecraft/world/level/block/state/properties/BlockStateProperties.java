// Stand-in for the game's shared block state properties.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    /**
     * The stub's IntegerProperty ignores the 0 to 7 bounds, and EnumProperty ignores the enum
     * class, so neither limits a state's values.
     */
    public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);

    private BlockStateProperties() {
    }
}
