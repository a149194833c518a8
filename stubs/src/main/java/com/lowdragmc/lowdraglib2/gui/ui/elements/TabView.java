// Stand-in for LDLib2's tab view: tab headers in a scroller, one content element a tab; a click on a header selects it and runs its handler; only the selected tab's content is displayed.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class TabView extends UIElement {
    public final ScrollerView tabScroller = new ScrollerView();
    public final UIElement tabContentContainer = new UIElement();
    private final Map<Tab, UIElement> tabs = new LinkedHashMap<>();
    @Nullable
    private Tab selected;

    public TabView() {
        addChildren(tabScroller, tabContentContainer);
    }

    /** Adds a tab and its content; the first tab added becomes the selected one. */
    public TabView addTab(Tab tab, UIElement content) {
        tabs.put(tab, content);
        tabScroller.addScrollViewChild(tab);
        tabContentContainer.addChild(content);
        content.setDisplay(false);
        tab.addEventListener("mouseClick", event -> {
            selectTab(tab);
            tab.selected();
        });
        if (selected == null) {
            selectTab(tab);
        }
        return this;
    }

    /** Shows {@code tab}'s content and hides the others'; only a click on a header runs the tab's selection handler. */
    public TabView selectTab(Tab tab) {
        if (!tabs.containsKey(tab)) {
            return this;
        }
        selected = tab;
        tabs.forEach((t, content) -> content.setDisplay(t == tab));
        return this;
    }
}
