// Stand-in for LDLib2's stylesheet: keeps the style text it was parsed from.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public final class Stylesheet {
    private final String source;

    private Stylesheet(String source) {
        this.source = source;
    }

    public static Stylesheet parse(String source) {
        return new Stylesheet(source);
    }
}
