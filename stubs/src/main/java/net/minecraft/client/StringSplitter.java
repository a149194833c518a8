// Stand-in for the game's text measurer: every character is the same fixed width.
package net.minecraft.client;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {

    private final float charWidth;

    public StringSplitter(float charWidth) {
        this.charWidth = charWidth;
    }

    /**
     * Every code point is the same fixed width here, while the game measures each glyph.
     */
    public float stringWidth(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * charWidth;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        return stringWidth(FormattedCharSequence.plainText(text));
    }
}
