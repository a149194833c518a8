/*
 * Holds an image payload, a texture string with size, alignment and animation frame settings, read
 * and written by the map codec registered under "image".
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record ImageContent(String texture, int width, int height, Align align, int frames, int frametime) implements Content {
    /**
     * Only "texture" is required; width and height default to 0, align to CENTER, frames to 1 and
     * frametime to 2. Width and height below 0, or frames and frametime below 1, fail decoding.
     */
    public static final MapCodec<ImageContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("texture").forGetter(ImageContent::texture),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("width", 0).forGetter(ImageContent::width),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(ImageContent::height),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ImageContent::align),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("frames", 1).forGetter(ImageContent::frames),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("frametime", 2).forGetter(ImageContent::frametime)
    ).apply(i, ImageContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.IMAGE;
    }
}
