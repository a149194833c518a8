package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A UI laid out in XML: {@code xml} names the file ({@code namespace:path}) in a resource pack.
 * {@code height} 0 lets the UI take the height it needs.
 */
public record UiContent(String xml, int height) implements Content {
    public static final MapCodec<UiContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("xml").forGetter(UiContent::xml),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(UiContent::height)
    ).apply(instance, UiContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.UI;
    }
}
