// Stand-in for LDLib2's editor resource view: an asset browser docked in a view container.
package com.lowdragmc.lowdraglib2.editor.ui;

import com.lowdragmc.lowdraglib2.editor.ui.browser.AssetBrowser;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.jetbrains.annotations.Nullable;

public class ResourceView extends UIElement {
    private final AssetBrowser assetBrowser = new AssetBrowser();

    public ResourceView() {
        addChild(assetBrowser);
    }

    public AssetBrowser getAssetBrowser() {
        return assetBrowser;
    }

    /** The container this view is docked in, or null. */
    @Nullable
    public ViewContainer getViewContainer() {
        return getParent() instanceof ViewContainer container ? container : null;
    }
}
