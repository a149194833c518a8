// Stand-in for LDLib2's virtual list: keeps its items and builds one element per item with the item provider.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class VirtualScrollerView<T> extends ScrollerView {
    private final VirtualScrollerViewStyle virtualScrollerViewStyle = new VirtualScrollerViewStyle();
    private List<T> items = new ArrayList<>();
    @Nullable
    private UIElementProvider<T> itemUIProvider;

    public VirtualScrollerView<T> setItems(List<T> items) {
        this.items = new ArrayList<>(items);
        refreshVisibleItems();
        return this;
    }

    public VirtualScrollerView<T> setItemUIProvider(UIElementProvider<T> itemUIProvider) {
        this.itemUIProvider = itemUIProvider;
        refreshVisibleItems();
        return this;
    }

    /** Rebuilds the item elements; nothing is laid out here, so every item counts as visible. */
    public void refreshVisibleItems() {
        clearAllScrollViewChildren();
        if (itemUIProvider == null) {
            return;
        }
        for (T item : items) {
            addScrollViewChild(itemUIProvider.createUI(item));
        }
    }

    public void scrollToTop() {
        verticalScroller.setNormalizedValue(0f);
    }

    public VirtualScrollerView<T> virtualScrollerViewStyle(Consumer<VirtualScrollerViewStyle> builder) {
        builder.accept(virtualScrollerViewStyle);
        return this;
    }

    /** How item heights are measured and how far past the view items are built. */
    public static class VirtualScrollerViewStyle {
        public VirtualScrollerViewStyle itemHeightMode(VirtualItemHeightMode itemHeightMode) {
            return this;
        }

        public VirtualScrollerViewStyle estimatedItemHeight(float estimatedItemHeight) {
            return this;
        }

        public VirtualScrollerViewStyle overscanPixels(float overscanPixels) {
            return this;
        }
    }
}
