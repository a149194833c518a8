// Stand-in for LDLib2's code style table: token kind name to text style, and the style of everything else.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Style;

public class StyleManager {
    private final Map<String, Style> styleMap = new HashMap<>();
    private Style defaultStyle = Style.EMPTY;

    public Map<String, Style> getStyleMap() {
        return styleMap;
    }

    public void setDefaultStyle(Style defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    /** The style of a token kind, or the default style. */
    public Style getStyle(String tokenType) {
        return styleMap.getOrDefault(tokenType, defaultStyle);
    }
}
