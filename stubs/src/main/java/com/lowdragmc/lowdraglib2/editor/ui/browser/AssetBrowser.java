// Stand-in for LDLib2's asset browser: a root folder, the open directory and the grid of its entries.
package com.lowdragmc.lowdraglib2.editor.ui.browser;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class AssetBrowser extends UIElement {
    public final UIElement gridScroller = new UIElement();
    @Nullable
    private File root;
    @Nullable
    private File directory;

    public AssetBrowser() {
        addChild(gridScroller);
    }

    public void setRoot(File root) {
        this.root = root;
    }

    public void openDirectory(File directory) {
        this.directory = directory;
    }
}
