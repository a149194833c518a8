// Stand-in for LDLib2's stylesheet: keeps the style text it was parsed from and the sheets merged into it.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public final class Stylesheet {
    private String source;

    private Stylesheet(String source) {
        this.source = source;
    }

    public static Stylesheet parse(String source) {
        return new Stylesheet(source);
    }

    /** Adds another sheet's rules after this one's, so they win where both set a property. */
    public void merge(Stylesheet other) {
        source = source.isEmpty() ? other.source : source + "\n" + other.source;
    }

    public void clear() {
        source = "";
    }

    public void setName(String name) {
    }
}
