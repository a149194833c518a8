// Stand-in for LDLib2's stylesheet registry: the built-in stylesheets by location.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class StylesheetManager {
    public static final StylesheetManager INSTANCE = new StylesheetManager();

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
}
