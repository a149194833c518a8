// Stand-in for LDLib2's text element: keeps its text and its text style; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;

public class TextElement extends UIElement {
    private final TextStyle textStyle = new TextStyle();
    private Component text = Component.empty();

    /** Sets a translation key as the text. */
    public TextElement setText(String text) {
        return setText(text, true);
    }

    /** Sets the text, as a translation key when {@code translate} is true, else as literal text. */
    public TextElement setText(String text, boolean translate) {
        return setText(translate ? Component.translatable(text) : Component.literal(text));
    }

    public TextElement setText(Component text) {
        this.text = text;
        return this;
    }

    public Component getText() {
        return text;
    }

    /** Reads saved element data, and the literal {@code text} it holds. */
    @Override
    public void deserialize(ValueInput input) {
        super.deserialize(input);
        input.getString("text").ifPresent(text -> setText(text, false));
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public TextElement textStyle(Consumer<TextStyle> builder) {
        builder.accept(textStyle);
        return this;
    }

    /** How the text is shown: wrap mode, sizing, alignment, color and font. */
    public static class TextStyle {
        private int textColor = -1;
        private float fontSize = 9f;
        private Identifier font;

        public TextStyle textWrap(TextWrap textWrap) {
            return this;
        }

        public TextStyle adaptiveWidth(boolean adaptiveWidth) {
            return this;
        }

        public TextStyle adaptiveHeight(boolean adaptiveHeight) {
            return this;
        }

        public TextStyle textAlignHorizontal(Horizontal textAlignHorizontal) {
            return this;
        }

        public TextStyle textAlignVertical(Vertical textAlignVertical) {
            return this;
        }

        public TextStyle textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public TextStyle fontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public TextStyle font(Identifier font) {
            this.font = font;
            return this;
        }

        public int textColor() {
            return textColor;
        }

        public float fontSize() {
            return fontSize;
        }

        public Identifier font() {
            return font;
        }

        public TextStyle textShadow(boolean textShadow) {
            return this;
        }
    }
}
