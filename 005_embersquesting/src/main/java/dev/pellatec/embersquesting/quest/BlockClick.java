package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.Optional;

/**
 * A rule of a world-style chapter: clicking a block of this kind ({@code #tag} allowed) in the
 * world view runs the click action.
 */
public record BlockClick(String block, Optional<ClickAction> click) {
    public static final Codec<BlockClick> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Names.REF.fieldOf("block").forGetter(BlockClick::block),
            ClickAction.CODEC.optionalFieldOf("click").forGetter(BlockClick::click)
    ).apply(instance, BlockClick::new));
}
