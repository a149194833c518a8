// Stand-in for the node graph toolkit's node model: a node definition placed at a position, with its ports.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Vector2f;

public class NodeModel extends AbstractNodeModel {
    private final BaseNode node;
    private final Vector2f position;
    private final Map<String, PortModel> inputs = new LinkedHashMap<>();
    private final Map<String, PortModel> outputs = new LinkedHashMap<>();

    public NodeModel(BaseNode node, Vector2f position) {
        this.node = node;
        this.position = new Vector2f(position);
        node.inputs().forEach(id -> inputs.put(id, new PortModel(this, id, true)));
        node.outputs().forEach(id -> outputs.put(id, new PortModel(this, id, false)));
    }

    public BaseNode getNode() {
        return node;
    }

    public Vector2f getPosition() {
        return position;
    }

    public Map<String, PortModel> getInputsById() {
        return inputs;
    }

    public Map<String, PortModel> getOutputsById() {
        return outputs;
    }
}
