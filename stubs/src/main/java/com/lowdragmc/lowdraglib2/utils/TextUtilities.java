// Stand-in for LDLib2's text helpers: text set in a given font.
package com.lowdragmc.lowdraglib2.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Tuple;

public final class TextUtilities {
    private TextUtilities() {
    }

    public static Component withFont(String text, Identifier font) {
        return withFont(Component.literal(text), font);
    }

    public static Component withFont(Component text, Identifier font) {
        return text.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(new FontDescription.Resource(font)));
    }

    /** The text wrapped to {@code maxWidth} at {@code fontSize}: each line with its width at that size. */
    public static List<Tuple<FormattedCharSequence, Float>> computeFormattedLines(Font font, Component text, float fontSize,
                                                                                 float maxWidth) {
        float scale = fontSize / font.lineHeight;
        List<Tuple<FormattedCharSequence, Float>> lines = new ArrayList<>();
        for (FormattedCharSequence line : font.split(text, (int) (maxWidth / scale))) {
            lines.add(new Tuple<>(line, font.width(line) * scale));
        }
        return lines;
    }
}
