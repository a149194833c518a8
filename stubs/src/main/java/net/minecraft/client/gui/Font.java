// Stand-in for the game's font: fixed-width measuring (6 px a character, 9 px a line), no glyphs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {

    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedCharSequence text) {
        return (int) splitter.stringWidth(text);
    }

    /**
     * Cuts after whole 6 px characters, where the game sums each glyph's own width.
     */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** Wraps the text at spaces into lines no wider than {@code maxWidth}, keeping a component's style. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Only the root component's style is kept, so siblings lose their own styles, unlike the
        // game's split.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String rest = para;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    cut = perLine;
                }
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), style));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, style));
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
