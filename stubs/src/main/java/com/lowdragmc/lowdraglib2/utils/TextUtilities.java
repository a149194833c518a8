// Stand-in for LDLib2's text helpers: text set in a given font.
package com.lowdragmc.lowdraglib2.utils;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class TextUtilities {
    private TextUtilities() {
    }

    public static Component withFont(String text, Identifier font) {
        return withFont(Component.literal(text), font);
    }

    public static Component withFont(Component text, Identifier font) {
        return text.copy().withStyle((UnaryOperator<Style>) style -> style.withFont(new FontDescription.Resource(font)));
    }
}
