// Stand-in for LDLib2's stylesheet registry: stylesheets by id; the built-in ones hold no rules here.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();
    public static final Identifier GDP = Identifier.fromNamespaceAndPath("ldlib2", "gdp");

    private final Map<Identifier, Stylesheet> stylesheets = new HashMap<>();

    private StylesheetManager() {
    }

    /** The stylesheet registered under {@code id}, or an empty one. */
    public Stylesheet getStylesheetSafe(Identifier id) {
        return stylesheets.computeIfAbsent(id, key -> Stylesheet.parse(""));
    }
}
