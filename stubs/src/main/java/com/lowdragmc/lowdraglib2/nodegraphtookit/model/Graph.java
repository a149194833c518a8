// Stand-in for the node graph toolkit's graph: its model.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

public class Graph {
    public final GraphModel graphModel = new GraphModel();
}
