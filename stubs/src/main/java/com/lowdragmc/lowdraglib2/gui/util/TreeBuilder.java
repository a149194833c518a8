// Stand-in for LDLib2's tree builder: builds a tree of keyed nodes, branch by branch; Menu builds menu trees.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Tuple;

import org.jetbrains.annotations.Nullable;

public class TreeBuilder<K, T> {
    private final Node<K, T> root;
    private final Deque<Node<K, T>> stack = new ArrayDeque<>();

    public TreeBuilder(K rootKey) {
        root = new Node<>(rootKey, null, true);
        stack.push(root);
    }

    /** Adds a leaf holding {@code content} under the current branch. */
    protected void addLeaf(K key, @Nullable T content) {
        stack.peek().children.add(new Node<>(key, content, false));
    }

    /** Adds a branch under the current branch and runs {@code builder} inside it. */
    protected void addBranch(K key, Runnable builder) {
        Node<K, T> branch = new Node<>(key, null, true);
        stack.peek().children.add(branch);
        stack.push(branch);
        try {
            builder.run();
        } finally {
            stack.pop();
        }
    }

    public boolean isEmpty() {
        return root.children.isEmpty();
    }

    public ITreeNode<K, T> build() {
        return root;
    }

    private static final class Node<K, T> implements ITreeNode<K, T> {
        private final K key;
        @Nullable
        private final T content;
        private final boolean branch;
        private final List<ITreeNode<K, T>> children = new ArrayList<>();

        private Node(K key, @Nullable T content, boolean branch) {
            this.key = key;
            this.content = content;
            this.branch = branch;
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
            return !branch;
        }
    }

    /** Menu trees: each key is an icon and a name, each leaf holds the action it runs. */
    public static class Menu extends TreeBuilder<Tuple<IGuiTexture, Component>, Runnable> {
        private static final Tuple<IGuiTexture, Component> CROSS_LINE = new Tuple<>(IGuiTexture.EMPTY, Component.empty());

        protected Menu() {
            super(new Tuple<>(IGuiTexture.EMPTY, Component.empty()));
        }

        public static Menu start() {
            return new Menu();
        }

        public Menu leaf(Component name, Runnable action) {
            addLeaf(new Tuple<>(IGuiTexture.EMPTY, name), action);
            return this;
        }

        public Menu branch(String name, Consumer<Menu> builder) {
            addBranch(new Tuple<>(IGuiTexture.EMPTY, Component.literal(name)), () -> builder.accept(this));
            return this;
        }

        /** Adds a separator line. */
        public Menu crossLine() {
            addLeaf(CROSS_LINE, null);
            return this;
        }

        public static boolean isCrossLine(Tuple<IGuiTexture, Component> key) {
            return key == CROSS_LINE;
        }

        public static Component getName(Tuple<IGuiTexture, Component> key) {
            return key.getB();
        }

        public static IGuiTexture getIcon(Tuple<IGuiTexture, Component> key) {
            return key.getA();
        }

        /** Runs the action of a clicked leaf. */
        public static void handle(ITreeNode<Tuple<IGuiTexture, Component>, Runnable> node) {
            Runnable action = node.getContent();
            if (node.isLeaf() && action != null) {
                action.run();
            }
        }
    }
}
