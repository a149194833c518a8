// Stand-in for LDLib2's asset browser: the grid of its entries.
package com.lowdragmc.lowdraglib2.editor.ui.browser;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.io.File;

public class AssetBrowser extends UIElement {
    public final UIElement gridScroller = new UIElement();

    public AssetBrowser() {
        addChild(gridScroller);
    }

    public void setRoot(File root) {
    }

    public void openDirectory(File directory) {
    }
}
