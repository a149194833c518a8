// Stand-in for the node graph toolkit's node definition: the ids of its input and output ports.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.List;

public abstract class BaseNode {
    public abstract List<String> inputs();

    public abstract List<String> outputs();
}
