// Stand-in for the node graph toolkit's port: the wires on it.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.ArrayList;
import java.util.List;

public class PortModel {
    private final List<PortModel> connections = new ArrayList<>();

    PortModel(NodeModel node, String id, boolean input) {
    }

    public List<PortModel> getConnections() {
        return connections;
    }
}
