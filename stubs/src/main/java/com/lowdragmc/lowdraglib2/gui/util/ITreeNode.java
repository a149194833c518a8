// Stand-in for LDLib2's tree node: a key, an optional content, a parent and child nodes.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ITreeNode<K, T> {
    K getKey();

    @Nullable
    T getContent();

    List<? extends ITreeNode<K, T>> getChildren();

    default boolean isLeaf() {
        return getChildren().isEmpty();
    }

    @Nullable
    default ITreeNode<K, T> getParent() {
        return null;
    }

    /** The depth: 0 for a root, one more than its parent otherwise. */
    default int getDimension() {
        ITreeNode<K, T> parent = getParent();
        return parent == null ? 0 : parent.getDimension() + 1;
    }
}
