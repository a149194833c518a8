// Stand-in for LDLib2's one-line text input: keeps its value, caret and selection (Ctrl+A); typed characters replace the selection, Backspace/Delete remove, each change reaches the text responder.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class TextField extends UIElement {
    private final TextFieldStyle textFieldStyle = new TextFieldStyle();
    private String value = "";
    private int cursor;
    /** The selection's other end; equal to the caret when nothing is selected. */
    private int anchor;
    private Predicate<String> validator = text -> true;
    @Nullable
    private Consumer<String> textResponder;

    public TextField() {
        setFocusable(true);
        addEventListener("keyDown", this::onKeyDown);
        addEventListener("charTyped", this::onCharTyped);
        addEventListener("blur", this::onBlur);
    }

    /** Sets the text and tells the responder. */
    public TextField setText(String text) {
        return setText(text, true);
    }

    /** Sets the text with the caret at its end; the responder hears it only when {@code notify} is true. */
    public TextField setText(@Nullable String text, boolean notify) {
        value = text == null ? "" : text;
        cursor = anchor = value.length();
        if (notify) {
            notifyResponder();
        }
        return this;
    }

    public TextField setValue(@Nullable String value, boolean notify) {
        return setText(value, notify);
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return value;
    }

    public TextField setTextResponder(@Nullable Consumer<String> textResponder) {
        this.textResponder = textResponder;
        return this;
    }

    /** Accepts any text. */
    public TextField setAnyString() {
        validator = text -> true;
        return this;
    }

    /** Accepts only text the whole of which matches {@code regex}. */
    public TextField setTextRegexValidator(String regex) {
        validator = text -> text.matches(regex);
        return this;
    }

    /** Accepts only whole numbers within the range (and the start of one while typing). */
    public TextField setNumbersOnlyInt(int min, int max) {
        validator = text -> {
            if (text.isEmpty() || text.equals("-") && min < 0) {
                return true;
            }
            try {
                long n = Long.parseLong(text);
                return n >= min && n <= max;
            } catch (NumberFormatException e) {
                return false;
            }
        };
        return this;
    }

    /** Accepts only decimal numbers within the range (and the start of one while typing). */
    public TextField setNumbersOnlyFloat(float min, float max) {
        validator = text -> {
            if (text.isEmpty() || text.equals("-") && min < 0 || text.equals(".") || text.equals("-.") && min < 0) {
                return true;
            }
            if (!text.matches("-?\\d*\\.?\\d*")) {
                return false;
            }
            try {
                float f = Float.parseFloat(text);
                return f >= min && f <= max;
            } catch (NumberFormatException e) {
                return false;
            }
        };
        return this;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> builder) {
        builder.accept(textFieldStyle);
        return this;
    }

    private void notifyResponder() {
        if (textResponder != null) {
            textResponder.accept(value);
        }
    }

    /** Applies an edit when the new text is valid. */
    private void edit(String text, int newCursor) {
        if (!validator.test(text)) {
            return;
        }
        value = text;
        cursor = anchor = newCursor;
        notifyResponder();
    }

    /** Ctrl+A, Backspace, Delete and caret keys aimed at this field; handled keys stop propagating. */
    protected void onKeyDown(UIEvent event) {
        if (event.target != this) {
            return;
        }
        if (event.keyCode == GLFW.GLFW_KEY_A && event.isCtrlDown()) {
            anchor = 0;
            cursor = value.length();
            event.stopPropagation();
            return;
        }
        switch (event.keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return;
            }
        }
        anchor = cursor;
        event.stopPropagation();
    }

    /** A printable character aimed at this field replaces the selection (or is typed at the caret). */
    protected void onCharTyped(UIEvent event) {
        if (event.target != this || event.codePoint < ' ') {
            return;
        }
        int from = Math.min(anchor, cursor);
        edit(value.substring(0, from) + event.codePoint + value.substring(Math.max(anchor, cursor)), from + 1);
        event.stopPropagation();
    }

    /** Called when the field loses the focus. */
    protected void onBlur(UIEvent event) {
    }

    /** How the field is shown: the placeholder of an empty field and the text color. */
    public static class TextFieldStyle {
        public TextFieldStyle placeholder(Component placeholder) {
            return this;
        }

        public TextFieldStyle textColor(int textColor) {
            return this;
        }
    }
}
