// Stand-in for LDLib2's UI description: the root element and the stylesheets applied to it.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import java.util.ArrayList;
import java.util.List;

public class UI {
    public final UIElement rootElement;
    public final List<Stylesheet> stylesheets = new ArrayList<>();

    protected UI(UIElement rootElement, Stylesheet... stylesheets) {
        this.rootElement = rootElement;
        this.stylesheets.addAll(List.of(stylesheets));
    }

    public static UI of(UIElement rootElement, Stylesheet... stylesheets) {
        return new UI(rootElement, stylesheets);
    }
}
