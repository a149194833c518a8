// Stand-in for LDLib2's editor view container of tabbed views.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class ViewContainer extends UIElement {
    public void selectView(UIElement view) {
    }
}
