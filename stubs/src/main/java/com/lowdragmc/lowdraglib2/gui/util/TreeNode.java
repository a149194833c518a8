// Stand-in for LDLib2's mutable tree node: a key, an optional content and the child nodes added to it.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TreeNode<K, T> implements ITreeNode<K, T> {
    private final K key;
    @Nullable
    private T content;
    private final List<ITreeNode<K, T>> children = new ArrayList<>();

    public TreeNode(K key) {
        this.key = key;
    }

    /** Adds an empty child node and returns it. */
    public TreeNode<K, T> createChild(K key) {
        TreeNode<K, T> child = new TreeNode<>(key);
        children.add(child);
        return child;
    }

    /** Adds a child node holding {@code content} and returns it. */
    public TreeNode<K, T> addContent(K key, T content) {
        TreeNode<K, T> child = createChild(key);
        child.content = content;
        return child;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    @Nullable
    public T getContent() {
        return content;
    }

    @Override
    public List<ITreeNode<K, T>> getChildren() {
        return children;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }
}
