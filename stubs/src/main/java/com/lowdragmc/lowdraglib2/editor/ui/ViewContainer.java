// Stand-in for LDLib2's editor view container: tabbed views, one selected.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.jetbrains.annotations.Nullable;

public class ViewContainer extends UIElement {
    @Nullable
    private UIElement selected;

    public void selectView(UIElement view) {
        selected = view;
    }
}
