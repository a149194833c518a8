// Stand-in for LDLib2's stylesheet registry: the built-in stylesheets by location; unknown ones are empty.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();
    public static final Identifier GDP = Identifier.fromNamespaceAndPath("ldlib2", "gdp");

    private final Map<Identifier, Stylesheet> builtin = new LinkedHashMap<>();

    private StylesheetManager() {
    }

    public void registerBuiltinStylesheet(Identifier location, Stylesheet stylesheet) {
        builtin.put(location, stylesheet);
    }

    @Nullable
    public Stylesheet getStylesheet(Identifier location) {
        return builtin.get(location);
    }

    public void unregisterBuiltinStylesheet(Identifier location) {
        builtin.remove(location);
    }

    /** The stylesheet registered under {@code id}, or an empty one. */
    public Stylesheet getStylesheetSafe(Identifier id) {
        Stylesheet sheet = builtin.get(id);
        return sheet != null ? sheet : Stylesheet.parse("");
    }
}
