// Stand-in for LDLib2's popup menu: one item per child node of its tree; a click on a leaf runs the node handler and closes the menu, a click on a branch opens its submenu.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class Menu<K, T> extends UIElement {
    public final ITreeNode<K, T> root;
    private final UIElementProvider<K> uiProvider;
    private Function<ITreeNode<K, T>, IGuiTexture> textureProvider = node -> IGuiTexture.EMPTY;
    private Function<ITreeNode<K, T>, IGuiTexture> hoverTextureProvider = node -> IGuiTexture.EMPTY;
    @Nullable
    private Consumer<ITreeNode<K, T>> onNodeClicked;
    @Nullable
    private Menu<K, T> openSubMenu;
    private boolean closeOnClick = true;

    public Menu(ITreeNode<K, T> root, UIElementProvider<K> uiProvider) {
        this.root = root;
        this.uiProvider = uiProvider;
        for (ITreeNode<K, T> node : root.getChildren()) {
            UIElement item = new UIElement();
            addChild(item);
            UIElement wrap = new UIElement();
            item.addChild(wrap);
            wrap.addChild(uiProvider.createUI(node.getKey()));
            item.addEventListener("mouseClick", event -> {
                // The innermost item handles the click; outer items of the submenu chain do not.
                event.stopPropagation();
                if (node.isLeaf()) {
                    Menu<K, T> top = outermost();
                    if (top.closeOnClick) {
                        top.close();
                    }
                    if (top.onNodeClicked != null) {
                        top.onNodeClicked.accept(node);
                    }
                } else {
                    openSubMenu(item, node);
                }
            });
        }
    }

    public Menu<K, T> setTextureProvider(Function<ITreeNode<K, T>, IGuiTexture> textureProvider) {
        this.textureProvider = textureProvider;
        return this;
    }

    public Menu<K, T> setHoverTextureProvider(Function<ITreeNode<K, T>, IGuiTexture> hoverTextureProvider) {
        this.hoverTextureProvider = hoverTextureProvider;
        return this;
    }

    public Menu<K, T> setOnNodeClicked(@Nullable Consumer<ITreeNode<K, T>> onNodeClicked) {
        this.onNodeClicked = onNodeClicked;
        return this;
    }

    /** Whether a click on a leaf closes the menu. */
    public Menu<K, T> setCloseOnClick(boolean closeOnClick) {
        this.closeOnClick = closeOnClick;
        return this;
    }

    /** Removes the menu from the tree. */
    public void close() {
        UIElement parent = getParent();
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    private void openSubMenu(UIElement item, ITreeNode<K, T> node) {
        if (openSubMenu != null) {
            openSubMenu.close();
        }
        Menu<K, T> sub = new Menu<>(node, uiProvider);
        sub.textureProvider = textureProvider;
        sub.hoverTextureProvider = hoverTextureProvider;
        openSubMenu = sub;
        item.addChild(sub);
    }

    /** The top menu of a chain of open submenus; submenus share their parent's key and content types. */
    @SuppressWarnings("unchecked")
    private Menu<K, T> outermost() {
        Menu<K, T> top = this;
        for (UIElement e = getParent(); e != null; e = e.getParent()) {
            if (e instanceof Menu<?, ?> menu) {
                top = (Menu<K, T>) menu;
            }
        }
        return top;
    }
}
