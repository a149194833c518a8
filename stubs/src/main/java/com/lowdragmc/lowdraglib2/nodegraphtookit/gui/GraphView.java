// Stand-in for the node graph toolkit's graph view: shows a graph with one node element per node, and a selection.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class GraphView extends UIElement {
    private final Map<AbstractNodeModel, ModelElement> elements = new LinkedHashMap<>();
    private final Set<ModelElement> selected = new LinkedHashSet<>();
    @Nullable
    private Graph graph;

    public void loadGraph(Graph graph) {
        this.graph = graph;
        elements.values().forEach(this::removeChild);
        elements.clear();
        selected.clear();
        for (AbstractNodeModel node : graph.graphModel.getNodeModels()) {
            if (node instanceof NodeModel model) {
                var element = new NodeElement(model);
                elements.put(node, element);
                addChild(element);
            }
        }
    }

    @Nullable
    public Graph getGraph() {
        return graph;
    }

    @Nullable
    public ModelElement getModelElement(AbstractNodeModel model) {
        return elements.get(model);
    }

    public Set<ModelElement> getSelected() {
        return Set.copyOf(selected);
    }

    /** Pans and zooms so every node shows with {@code padding} around them; nothing is laid out here. */
    public void fitGraphChildren(float padding) {
    }
}
