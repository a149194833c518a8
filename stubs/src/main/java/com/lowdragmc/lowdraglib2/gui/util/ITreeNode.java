// Stand-in for LDLib2's tree node: a key, an optional content and child nodes.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ITreeNode<K, T> {
    K getKey();

    @Nullable
    T getContent();

    List<ITreeNode<K, T>> getChildren();

    boolean isLeaf();
}
