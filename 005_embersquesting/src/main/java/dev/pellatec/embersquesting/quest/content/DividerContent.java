/*
 * Describes a divider content entry as a style plus an optional color, with the map codec that
 * Contents registers under "divider", so a payload such as {"type": "divider", "style": "dots"}
 * decodes into this record.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringRepresentable;

public record DividerContent(Style style, Optional<TextColor> color) implements Content {
    public static final MapCodec<DividerContent> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Style.CODEC.optionalFieldOf("style", Style.LINE).forGetter(DividerContent::style),
            TextColor.CODEC.optionalFieldOf("color").forGetter(DividerContent::color)
    ).apply(instance, DividerContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.DIVIDER;
    }

    public enum Style implements StringRepresentable {
        LINE,
        DOTS,
        SPACE;

        /**
         * Names are matched against the lowercase forms from getSerializedName, so "line", "dots"
         * and "space" decode and upper-case spellings fail.
         */
        public static final Codec<Style> CODEC = StringRepresentable.fromEnum(Style::values);

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
