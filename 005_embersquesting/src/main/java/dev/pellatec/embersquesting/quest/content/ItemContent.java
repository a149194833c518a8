package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/** A row of item slots, {@code size} pixels each. A {@code #tag} slot cycles through the tag's items. */
public record ItemContent(List<Stack> items, int size, Align align) implements Content {
    public static final MapCodec<ItemContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Stack.CODEC.listOf().fieldOf("items").forGetter(ItemContent::items),
            Codec.intRange(1, 256).optionalFieldOf("size", 16).forGetter(ItemContent::size),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ItemContent::align)
    ).apply(instance, ItemContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.ITEM;
    }

    /** One slot: an item spec (see {@code ItemRef}) or {@code #tag}, and a count. */
    public record Stack(String item, int count) {
        private static final Codec<Stack> FULL = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("item").forGetter(Stack::item),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(Stack::count)
        ).apply(instance, Stack::new));

        /** A bare string is one of the item; anything else is written as an object. */
        public static final Codec<Stack> CODEC = Codec.either(Codec.STRING, FULL).xmap(
                either -> either.map(item -> new Stack(item, 1), stack -> stack),
                stack -> stack.count == 1 ? Either.left(stack.item) : Either.right(stack));

        public boolean tag() {
            return item.startsWith("#");
        }
    }
}
