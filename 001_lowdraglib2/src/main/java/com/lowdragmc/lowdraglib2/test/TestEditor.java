package com.lowdragmc.lowdraglib2.test;

import com.lowdragmc.lowdraglib2.editor.ui.Editor;
import com.lowdragmc.lowdraglib2.editor.ui.ViewContainer;

/**
 * The test mod's editor: the plain editor with its resource view docked in a view container, so the
 * asset browser can be brought forward.
 */
public class TestEditor extends Editor {

    public TestEditor() {
        var views = new ViewContainer();
        views.addChild(resourceView);
        centerWindow.addChild(views);
        views.selectView(resourceView);
    }
}
