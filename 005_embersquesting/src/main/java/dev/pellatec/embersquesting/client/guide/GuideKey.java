package dev.pellatec.embersquesting.client.guide;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of a scene's key: the block shown for it, and for a {@code #tag} entry the blocks
 * any of which will do (the first of them is shown).
 *
 * @param shown the block the scene draws
 * @param tag   the blocks accepted in its place, or null for exactly the shown block
 */
public record GuideKey(BlockState shown, @Nullable HolderSet<Block> tag) {

    /**
     * Reads a key entry: {@code ns:block}, with {@code [properties]} or {@code {data}} after it
     * (drawn as the block's own state), or {@code #ns:tag}. Empty for an unknown block or an
     * empty tag.
     */
    public static Optional<GuideKey> parse(String spec) {
        String trimmed = spec.strip();
        if (trimmed.startsWith("#")) {
            Identifier id = Identifier.tryParse(name(trimmed.substring(1)));
            if (id == null) return Optional.empty();
            return BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, id))
                    .flatMap(set -> set.stream().findFirst()
                            .map(first -> new GuideKey(first.value().defaultBlockState(), set)));
        }
        Identifier id = Identifier.tryParse(name(trimmed));
        return id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id)
                .map(block -> new GuideKey(block.defaultBlockState(), null));
    }

    /** The id part of a spec, before any properties or data. */
    private static String name(String spec) {
        int cut = spec.length();
        for (char stop : new char[] {'[', '{'}) {
            int at = spec.indexOf(stop);
            if (at >= 0) cut = Math.min(cut, at);
        }
        return spec.substring(0, cut);
    }
}
