// Stand-in for LDLib2's scrolling container: a view port holding the content container, and a vertical scroller.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

public class ScrollerView extends UIElement {
    public final UIElement viewPort = new UIElement();
    public final UIElement viewContainer = new UIElement();
    public final UIElement verticalContainer = new UIElement();
    public final Scroller verticalScroller = new Scroller();

    public ScrollerView() {
        viewPort.addChild(viewContainer);
        verticalContainer.addChild(verticalScroller);
        addChildren(viewPort, verticalContainer);
    }

    @Override
    public UIElement getContentHost() {
        return viewContainer;
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        viewContainer.clearAllChildren();
        return this;
    }

    public ScrollerView viewContainer(Consumer<UIElement> builder) {
        builder.accept(viewContainer);
        return this;
    }
}
