package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * A chapter: one map of quests in a book. {@code id} and {@code book} come from where its
 * {@code chapter.json} lies, so they are not among its JSON keys.
 *
 * @param scope  whose progress its quests are
 * @param style  the screen style the chapter is drawn in
 * @param group  the book group it is listed under, empty for none
 * @param world  the world look of a world-style chapter, empty for a plain map
 * @param blocks click rules for the blocks of its world view
 * @param marker how its quests are marked in the world view
 */
public record Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
                      String style, String book, String group, Defaults defaults, String world,
                      List<BlockClick> blocks, Marker marker) {

    public static final Codec<Chapter> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("title", "").forGetter(Chapter::title),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Chapter::icon),
            Codec.INT.optionalFieldOf("order", 0).forGetter(Chapter::order),
            Scope.CODEC.optionalFieldOf("scope", Scope.SOLO).forGetter(Chapter::scope),
            Defaults.CODEC.optionalFieldOf("defaults", Defaults.NONE).forGetter(Chapter::defaults),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Chapter::style),
            Codec.STRING.optionalFieldOf("group", "").forGetter(Chapter::group),
            Codec.STRING.optionalFieldOf("world", "").forGetter(Chapter::world),
            Marker.CODEC.optionalFieldOf("marker", Marker.NONE).forGetter(Chapter::marker),
            Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(Chapter::decorations),
            BlockClick.CODEC.listOf().optionalFieldOf("blocks", List.of()).forGetter(Chapter::blocks)
    ).apply(instance, (title, icon, order, scope, defaults, style, group, world, marker, decorations, blocks) ->
            new Chapter("", title, icon, order, scope, decorations, style, "", group, defaults, world, blocks, marker)));

    /** A plain-map chapter with no defaults, block rules or marker. */
    public Chapter(String id, String title, String icon, int order, Scope scope, List<Decoration> decorations,
                   String style, String book, String group) {
        this(id, title, icon, order, scope, decorations, style, book, group, Defaults.NONE, "", List.of(),
                Marker.NONE);
    }

    /** This chapter placed at {@code id} in {@code book}. */
    public Chapter at(String id, String book) {
        return new Chapter(id, title, icon, order, scope, decorations, style, book, group, defaults, world, blocks,
                marker);
    }
}
