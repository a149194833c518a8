package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * What a task, reward or requirement looks like: either a plain string or a list of layers.
 *
 * <p>A layer is one thing to draw: an item, a texture, an entity, or a snippet of LSS, possibly
 * tinted, scaled and offset.
 */
public record IconSpec(List<Layer> layers) {
    public static final int WHITE = 0xFFFFFFFF;

    /**
     * An int whose top byte is 0 gets alpha 255, so 0xFF0000 and 0xFFFF0000 both read as opaque
     * red, and a fully transparent int cannot be given. Writing always yields a string, #rrggbb
     * when opaque and #aarrggbb otherwise, e.g. 0x80FF0000 becomes "#80ff0000".
     */
    public static final Codec<Integer> TINT = Codec.either(Codec.INT, Codec.STRING).comapFlatMap(either -> either.map(argb ->
            // An int without alpha is treated as fully opaque.
            DataResult.success(argb >>> 24 == 0 ? argb | 255 << 24 : argb), IconSpec::tint
    ), argb -> Either.right(argb >>> 24 == 255 ? String.format("#%06x", argb & 0xFFFFFF) : String.format("#%08x", argb)));

    /**
     * Exactly two floats; a list of any other length fails to decode.
     */
    private static final Codec<float[]> OFFSET = Codec.FLOAT.listOf(2, 2).xmap(list -> new float[]{list.get(0), list.get(1)}, offset -> List.of(offset[0], offset[1]));

    /**
     * A layer with several sources is accepted; only a layer with none is rejected.
     */
    private static final Codec<Layer> LAYER = RecordCodecBuilder.<Layer>create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("item").forGetter(Layer::item),
            Identifier.CODEC.optionalFieldOf("texture").forGetter(Layer::texture),
            Identifier.CODEC.optionalFieldOf("entity").forGetter(Layer::entity),
            Codec.STRING.optionalFieldOf("lss").forGetter(Layer::lss),
            TINT.optionalFieldOf("tint", WHITE).forGetter(Layer::tint),
            Codec.FLOAT.optionalFieldOf("scale", 1f).forGetter(Layer::scale),
            OFFSET.optionalFieldOf("offset", new float[]{0, 0}).forGetter(Layer::offset)
    ).apply(instance, Layer::new)).validate(layer ->
            layer.item.isPresent() || layer.texture.isPresent() || layer.entity().isPresent() || layer.lss().isPresent()
                    ? DataResult.success(layer)
                    : DataResult.error(() -> "Icon layer needs an item, texture, entity or lss"));

    private static final Codec<IconSpec> LAYERED = RecordCodecBuilder.create(instance -> instance.group(
            LAYER.listOf().fieldOf("layers").forGetter(IconSpec::layers)
    ).apply(instance, IconSpec::new));

    /** A plain icon is written as a string, anything else as its layers. */
    public static final Codec<IconSpec> CODEC = Codec.either(Codec.STRING, LAYERED).xmap(
            either -> either.map(IconSpec::of, spec -> spec),
            spec -> spec.string().<Either<String, IconSpec>>map(Either::left).orElseGet(() -> Either.right(spec))
    );

    /** The plain string form of this icon, if it has one that reads back the same. */
    private Optional<String> string() {
        if (!plain()) {
            return Optional.empty();
        }

        Layer layer = layers.getFirst();
        // Cannot throw, because plain() allows exactly one source and requires it to be an item or
        // a texture.
        String id = layer.texture.map(Identifier::toString).orElseGet(() -> layer.item.orElseThrow());
        // The string is written only if of() would read it back as the same kind. An item id
        // ending in ".png" would reparse as a texture, so it stays in layer form.
        return isTexture(id) == layer.texture.isPresent()
                ? Optional.of(id)
                : Optional.empty();
    }

    /** Parses a plain string as a texture or an item id; an empty string gives no layers. */
    public static IconSpec of(String id) {
        if (id.isEmpty()) {
            return new IconSpec(List.of());
        }

        // A string that looks like a texture but does not parse as an identifier falls back to an
        // item layer.
        Identifier rl = isTexture(id) ? Identifier.tryParse(id) : null;
        return new IconSpec(List.of(rl != null ? Layer.texture(rl) : Layer.item(id)));
    }

    /**
     * Whether a plain string names a texture rather than an item.
     */
    public static boolean isTexture(String id) {
        return id.contains(":textures/") || id.endsWith(".png");
    }

    /** A single untransformed item or texture, which is saved as a plain string. */
    public boolean plain() {
        if (layers.size() != 1) {
            return false;
        }
        Layer layer = layers.getFirst();
        int sources = (layer.item.isPresent() ? 1 : 0) + (layer.texture.isPresent() ? 1 : 0)
                + (layer.entity.isPresent() ? 1 : 0) + (layer.lss.isPresent() ? 1 : 0);
        // Uses exact comparisons, so any tint, scale or offset other than the defaults keeps the
        // icon in layer form.
        return sources == 1
                && (layer.item.isPresent() || layer.texture.isPresent())
                && layer.tint == WHITE && layer.scale == 1 && layer.offset[0] == 0 && layer.offset[1] == 0;
    }

    /** The item id, for callers that only know how to use one. Empty for textures and entities. */
    public Optional<String> plainItem() {
        return plain() ? layers.getFirst().item : Optional.empty();
    }

    /** {@code #rrggbb} is opaque; eight digits carry the alpha too. */
    private static DataResult<Integer> tint(String text) {
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6 && hex.length() != 8) {
            return DataResult.error(() -> "Tint must be #rrggbb or #aarrggbb: " + text);
        }

        try {
            // Parsed as a long because eight digits starting high, such as ff000000, exceed int
            // range. The cast keeps the low 32 bits, giving 0xFF000000.
            int argb = (int) Long.parseLong(hex, 16);
            return DataResult.success(hex.length() == 6 ? argb | 255 << 24 : argb);
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Tint must be #rrggbb or #aarrggbb: " + text);
        }
    }

    /**
     * One thing to draw: at least one of item, texture, entity and lss, shaped by tint, scale and
     * offset.
     */
    public record Layer(Optional<String> item, Optional<Identifier> texture, Optional<Identifier> entity,
                        Optional<String> lss, int tint, float scale, float[] offset) {
        public static Layer item(String id) {
            return new Layer(Optional.of(id), Optional.empty(), Optional.empty(), Optional.empty(), WHITE, 1, new float[]{0, 0});
        }

        public static Layer texture(Identifier id) {
            return new Layer(Optional.empty(), Optional.of(id), Optional.empty(), Optional.empty(), WHITE, 1, new float[]{0, 0});
        }

        // A record's equals() compares arrays by reference, which is never what anybody means.
        @Override
        public boolean equals(Object o) {
            // Float.compare makes NaN scales equal and tells 0.0 from -0.0; offsets compare by
            // content.
            return o instanceof Layer l && item.equals(l.item) && texture.equals(l.texture)
                    && entity.equals(l.entity) && lss.equals(l.lss) && tint == l.tint
                    && Float.compare(scale, l.scale) == 0 && Arrays.equals(offset, l.offset);
        }

        @Override
        public int hashCode() {
            // Offset contents are hashed so that layers equal under equals() hash alike.
            return Objects.hash(item, texture, entity, lss, tint, scale, Arrays.hashCode(offset));
        }

        @Override
        public String toString() {
            return "Layer[item=" + item + ", texture=" + texture + ", entity=" + entity + ", lss=" + lss
                    + ", tint=" + Integer.toHexString(tint) + ", scale=" + scale + ", offset=" + Arrays.toString(offset) + "]";
        }
    }
}
