// Stand-in for LDLib2's text reader: the text an element shows.
package com.lowdragmc.lowdraglib2.uitest.target;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

public final class Texts {
    private Texts() {
    }

    /** The element's own text, or "" when it shows none. */
    public static String of(UIElement element) {
        if (element instanceof TextElement text) {
            return text.getText().getString();
        }
        if (element instanceof Button button) {
            return button.getText().getString();
        }
        if (element instanceof TextField field) {
            return field.getText();
        }
        if (element instanceof TextArea area) {
            return area.getText();
        }
        return "";
    }
}
