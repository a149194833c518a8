package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * What a quest needs before it unlocks: every quest in {@code all}, one in {@code any}, at least
 * {@code minCount} of {@code min}, and none of {@code exclusive} completed. Refs are quest ids or
 * aliases; a bare name means a quest in the same chapter.
 */
public record Dependencies(List<String> all, List<String> any, int minCount, List<String> min,
                           List<String> exclusive) {
    public static final Dependencies EMPTY = new Dependencies(List.of(), List.of(), 0, List.of(), List.of());

    /** The "min" object: how many of its quests must be done. */
    private record Min(int count, List<String> quests) {
        static final Min NONE = new Min(0, List.of());
        static final Codec<Min> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("count").forGetter(Min::count),
                Codec.STRING.listOf().fieldOf("quests").forGetter(Min::quests)
        ).apply(instance, Min::new));
    }

    public static final Codec<Dependencies> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().optionalFieldOf("all", List.of()).forGetter(Dependencies::all),
            Codec.STRING.listOf().optionalFieldOf("any", List.of()).forGetter(Dependencies::any),
            Min.CODEC.optionalFieldOf("min", Min.NONE).forGetter(deps -> new Min(deps.minCount, deps.min)),
            Codec.STRING.listOf().optionalFieldOf("exclusive", List.of()).forGetter(Dependencies::exclusive)
    ).apply(instance, (all, any, min, exclusive) -> new Dependencies(all, any, min.count(), min.quests(), exclusive)));

    /** Every ref, exclusive ones included. */
    public Stream<String> refs() {
        return Stream.of(all, any, min, exclusive).flatMap(List::stream);
    }

    /** The same requirements with every ref rewritten. */
    public Dependencies map(UnaryOperator<String> ref) {
        return new Dependencies(all.stream().map(ref).toList(), any.stream().map(ref).toList(), minCount,
                min.stream().map(ref).toList(), exclusive.stream().map(ref).toList());
    }
}
