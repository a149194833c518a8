/*
 * Holds one or more recipe id strings with an alignment, in the payload registered under "recipe".
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public record RecipeContent(List<String> recipes, Align align) implements Content {
    /**
     * Reads "recipe" as either one string or a list: "a:b" decodes to [a:b], and a one-element
     * list is written back as the bare string while any other size stays a list.
     */
    private static final Codec<List<String>> IDS = Codec.either(Codec.STRING, Codec.STRING.listOf())
            .xmap(either -> either.map(List::of, list -> list),
                    list -> list.size() == 1 ? Either.left(list.getFirst()) : Either.right(list));

    public static final MapCodec<RecipeContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            IDS.fieldOf("recipe").forGetter(RecipeContent::recipes),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(RecipeContent::align)
    ).apply(i, RecipeContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.RECIPE;
    }
}
