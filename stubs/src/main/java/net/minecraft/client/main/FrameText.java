// Stand-in for a frame of the game's screen drawing: keeps the text drawn straight onto it, so the start can print it.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class FrameText extends GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    @Override
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        lines.add(text);
    }

    @Override
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        lines.add(text.getString());
    }

    List<String> lines() {
        return lines;
    }
}
