package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * How a quest's node sits on the map: its size, its offset from the cell, and the scale and
 * offset of its icon inside it. Sizes are multiples of a plain node.
 */
public record NodeLayout(float size, Shift offset, float iconScale, Shift iconOffset) {
    public static final NodeLayout DEFAULT = new NodeLayout(1f, Shift.ZERO, 1f, Shift.ZERO);

    /** Inlined into the quest's own object: size, offset, icon_size and icon_offset. */
    public static final MapCodec<NodeLayout> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.floatRange(0.25f, 8f).optionalFieldOf("size", 1f).forGetter(NodeLayout::size),
            Shift.CODEC.optionalFieldOf("offset", Shift.ZERO).forGetter(NodeLayout::offset),
            Codec.floatRange(0.1f, 8f).optionalFieldOf("icon_size", 1f).forGetter(NodeLayout::iconScale),
            Shift.CODEC.optionalFieldOf("icon_offset", Shift.ZERO).forGetter(NodeLayout::iconOffset)
    ).apply(instance, NodeLayout::new));

    /** An offset in cells, written as {@code [x, y]}. */
    public record Shift(float x, float y) {
        public static final Shift ZERO = new Shift(0, 0);

        public static final Codec<Shift> CODEC = Codec.FLOAT.listOf(2, 2)
                .xmap(list -> new Shift(list.get(0), list.get(1)), shift -> List.of(shift.x, shift.y));
    }
}
