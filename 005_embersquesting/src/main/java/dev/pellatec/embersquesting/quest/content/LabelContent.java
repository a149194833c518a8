package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A line of text in its own size and place, such as a heading. The text takes description markup. */
public record LabelContent(String text, float scale, Align align, boolean shadow) implements Content {
    public static final MapCodec<LabelContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("text").forGetter(LabelContent::text),
            Codec.floatRange(0.25f, 8f).optionalFieldOf("scale", 1f).forGetter(LabelContent::scale),
            Align.CODEC.optionalFieldOf("align", Align.LEFT).forGetter(LabelContent::align),
            Codec.BOOL.optionalFieldOf("shadow", false).forGetter(LabelContent::shadow)
    ).apply(instance, LabelContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.LABEL;
    }
}
