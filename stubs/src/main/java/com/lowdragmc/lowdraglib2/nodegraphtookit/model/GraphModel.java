// Stand-in for the node graph toolkit's graph model: its nodes and the wires between their ports.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.BaseNode;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;

public class GraphModel {
    private final List<AbstractNodeModel> nodes = new ArrayList<>();

    public NodeModel createNodeModel(BaseNode node, Vector2f position) {
        var model = new NodeModel(node, position);
        nodes.add(model);
        return model;
    }

    /** Wires an output port into an input port. */
    public void createWire(PortModel input, PortModel output) {
        input.getConnections().add(output);
        output.getConnections().add(input);
    }

    public List<AbstractNodeModel> getNodeModels() {
        return List.copyOf(nodes);
    }
}
