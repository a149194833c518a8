// Stand-in for the game's font provider definition: only the provider kind is read.
package net.minecraft.client.gui.font.providers;

import com.mojang.serialization.Codec;

public interface GlyphProviderDefinition {

    /** One provider entry of a font definition; it parses when its "type" is a provider kind the game knows. */
    record Conditional(GlyphProviderType type) implements GlyphProviderDefinition {

        public static final Codec<Conditional> CODEC =
                GlyphProviderType.CODEC.fieldOf("type").codec().xmap(Conditional::new, Conditional::type);
    }
}
