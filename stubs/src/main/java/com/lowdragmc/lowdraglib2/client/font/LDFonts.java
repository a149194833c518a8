// Stand-in for LDLib2's font access: the game's font; text drawing does nothing here.
package com.lowdragmc.lowdraglib2.client.font;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.main.Mixins;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class LDFonts {
    private LDFonts() {
    }

    public static Font font() {
        Font font = Mixins.returnAtHead(LDFonts.class, "font", null);
        if (font != null) {
            return font;
        }
        return Minecraft.getInstance().font;
    }

    public static void drawText(GUIContext context, Font font, String text, float x, float y, int color, boolean shadow) {
    }

    public static void drawText(GUIContext context, Font font, Component text, float x, float y, int color, boolean shadow) {
    }

    public static void drawText(GUIContext context, Font font, FormattedCharSequence text, float x, float y, int color,
                                boolean shadow) {
    }
}
