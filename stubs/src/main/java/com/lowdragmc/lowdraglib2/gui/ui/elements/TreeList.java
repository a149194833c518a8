// Stand-in for LDLib2's tree list: one row (an arrow and a label) per shown node, kept in step with the model each tick; arrows turn branches, rows select.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.util.ITreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A click on a branch's arrow turns the branch without selecting it, unless click-to-expand is on and the filter lets
 * the row turn it, when the arrow acts as the row. A leaf's arrow is part of its row. A click on a row selects it
 * (ctrl adds to a multiple selection) and, with click-to-expand, turns it when the filter allows; a double click on a
 * row is reported and, with double-click-to-expand, turns it.
 */
public class TreeList<N extends ITreeNode<?, ?>> extends UIElement {
    private final Map<N, UIElement> rows = new LinkedHashMap<>();
    private final Set<N> expanded = new HashSet<>();
    private final Set<N> selected = new LinkedHashSet<>();
    @Nullable
    private N root;
    private boolean flattenRoot;
    private boolean multipleSelection;
    private boolean doubleClickToExpand;
    private boolean clickToExpand;
    private Predicate<N> clickToExpandFilter = node -> true;
    private BiConsumer<N, UIElement> onNodeUICreated = (node, ui) -> {
    };
    private Consumer<Set<N>> onSelectedChanged = set -> {
    };
    private Consumer<N> onDoubleClickNode = node -> {
    };

    public TreeList() {
        addEventListener("tick", event -> refresh());
    }

    public TreeList<N> setFlattenRoot(boolean flattenRoot) {
        this.flattenRoot = flattenRoot;
        refresh();
        return this;
    }

    public TreeList<N> setSupportMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
        return this;
    }

    public TreeList<N> setDoubleClickToExpand(boolean doubleClickToExpand) {
        this.doubleClickToExpand = doubleClickToExpand;
        return this;
    }

    public TreeList<N> setClickToExpand(boolean clickToExpand) {
        this.clickToExpand = clickToExpand;
        return this;
    }

    public TreeList<N> setClickToExpandFilter(Predicate<N> filter) {
        this.clickToExpandFilter = filter;
        return this;
    }

    public TreeList<N> setOnNodeUICreated(BiConsumer<N, UIElement> onNodeUICreated) {
        this.onNodeUICreated = onNodeUICreated;
        return this;
    }

    public TreeList<N> setOnSelectedChanged(Consumer<Set<N>> onSelectedChanged) {
        this.onSelectedChanged = onSelectedChanged;
        return this;
    }

    public TreeList<N> setOnDoubleClickNode(Consumer<N> onDoubleClickNode) {
        this.onDoubleClickNode = onDoubleClickNode;
        return this;
    }

    public TreeList<N> setRoot(N root) {
        this.root = root;
        rows.clear();
        clearAllChildren();
        refresh();
        return this;
    }

    public boolean isNodeExpanded(N node) {
        return expanded.contains(node);
    }

    public void expandNode(N node) {
        expanded.add(node);
        refresh();
    }

    public Set<N> getSelected() {
        return new LinkedHashSet<>(selected);
    }

    public void setSelected(Collection<N> nodes, boolean notify) {
        select(new LinkedHashSet<>(nodes), notify);
    }

    private void select(Set<N> nodes, boolean notify) {
        if (nodes.equals(selected)) {
            return;
        }
        selected.clear();
        selected.addAll(nodes);
        if (notify) {
            onSelectedChanged.accept(getSelected());
        }
    }

    private void toggle(N node) {
        if (!expanded.remove(node)) {
            expanded.add(node);
        }
        refresh();
    }

    /** Re-diffs the rows against the model: rows come and go, and the selection of nodes that left is dropped. */
    @SuppressWarnings("unchecked")
    private void refresh() {
        if (root == null) {
            return;
        }
        List<N> shown = new ArrayList<>();
        Set<N> present = new HashSet<>();
        if (flattenRoot) {
            present.add(root);
            for (ITreeNode<?, ?> child : root.getChildren()) {
                collect((N) child, shown, present, true);
            }
        } else {
            collect(root, shown, present, true);
        }
        for (N node : List.copyOf(rows.keySet())) {
            if (!shown.contains(node)) {
                removeChild(rows.remove(node));
            }
        }
        for (int i = 0; i < shown.size(); i++) {
            N node = shown.get(i);
            UIElement row = rows.computeIfAbsent(node, this::createRow);
            if (getChildren().indexOf(row) != i) {
                addChildAt(row, i);
            }
        }
        expanded.retainAll(present);
        if (selected.removeIf(node -> !present.contains(node))) {
            onSelectedChanged.accept(getSelected());
        }
    }

    @SuppressWarnings("unchecked")
    private void collect(N node, List<N> shown, Set<N> present, boolean visible) {
        present.add(node);
        if (visible) {
            shown.add(node);
        }
        for (ITreeNode<?, ?> child : node.getChildren()) {
            collect((N) child, shown, present, visible && expanded.contains(node));
        }
    }

    private UIElement createRow(N node) {
        var arrow = new UIElement();
        var label = new Label();
        label.setText(Component.literal(String.valueOf(node.getContent())));
        var row = new UIElement().addChildren(arrow, label);
        arrow.addEventListener("mouseDown", event -> {
            if (node.isLeaf() || clickToExpand && clickToExpandFilter.test(node)) {
                return;
            }
            event.stopPropagation();
            toggle(node);
        });
        arrow.addEventListener("doubleClick", event -> {
            if (!node.isLeaf() && !(clickToExpand && clickToExpandFilter.test(node))) {
                event.stopPropagation();
            }
        });
        row.addEventListener("mouseDown", event -> clickRow(node, event));
        row.addEventListener("doubleClick", event -> {
            onDoubleClickNode.accept(node);
            if (doubleClickToExpand && !node.isLeaf()) {
                toggle(node);
            }
        });
        onNodeUICreated.accept(node, row);
        return row;
    }

    private void clickRow(N node, UIEvent event) {
        Set<N> next = new LinkedHashSet<>();
        if (multipleSelection && event.isCtrlDown()) {
            next.addAll(selected);
        }
        next.add(node);
        select(next, true);
        if (clickToExpand && !node.isLeaf() && clickToExpandFilter.test(node)) {
            toggle(node);
        }
    }
}
