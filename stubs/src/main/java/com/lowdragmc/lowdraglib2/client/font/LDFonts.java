// Stand-in for LDLib2's font access: its own UI font (measured as the game's is); text drawn through it, from the glyph bucket GlyphBucket picks, goes to the game's draw-state collector.
package com.lowdragmc.lowdraglib2.client.font;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import net.minecraft.client.gui.Font;
import net.minecraft.client.main.Mixins;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class LDFonts {
    private static final Font FONT = new Font();

    private LDFonts() {
    }

    public static Font font() {
        Font font = Mixins.returnAtHead(LDFonts.class, "font", null);
        return font != null ? font : FONT;
    }

    public static void drawText(GUIContext context, Font font, String text, float x, float y, int color, boolean shadow) {
        GlyphBucket.select(font.width(text), font.lineHeight, x, y);
        context.graphics.text(font, text, Math.round(x), Math.round(y), color, shadow);
    }

    public static void drawText(GUIContext context, Font font, Component text, float x, float y, int color, boolean shadow) {
        GlyphBucket.select(font.width(text), font.lineHeight, x, y);
        context.graphics.text(font, text, Math.round(x), Math.round(y), color, shadow);
    }

    public static void drawText(GUIContext context, Font font, FormattedCharSequence text, float x, float y, int color,
                                boolean shadow) {
        GlyphBucket.select(font.width(text), font.lineHeight, x, y);
        context.graphics.text(font, text, Math.round(x), Math.round(y), color, shadow);
    }
}
