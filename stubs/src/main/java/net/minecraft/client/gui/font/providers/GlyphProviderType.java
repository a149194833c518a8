// Stand-in for the game's glyph provider kinds, by the "type" name a font definition gives.
package net.minecraft.client.gui.font.providers;

import com.mojang.serialization.Codec;

import java.util.Arrays;

public enum GlyphProviderType {
    BITMAP("bitmap"),
    TTF("ttf"),
    SPACE("space"),
    UNIHEX("unihex"),
    REFERENCE("reference");

    public static final Codec<GlyphProviderType> CODEC = Codec.stringResolver(t -> t.name, GlyphProviderType::byName);

    private final String name;

    GlyphProviderType(String name) {
        this.name = name;
    }

    private static GlyphProviderType byName(String name) {
        return Arrays.stream(values()).filter(t -> t.name.equals(name)).findFirst().orElse(null);
    }
}
