// Stand-in for LDLib2's editor: its title-bar buttons, its centre window and its resource view.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class Editor extends UIElement {
    public final UIElement buttonContainer = new UIElement();
    public final UIElement centerWindow = new UIElement();
    public final ResourceView resourceView = new ResourceView();

    public Editor() {
        addChildren(buttonContainer, centerWindow, resourceView);
    }
}
