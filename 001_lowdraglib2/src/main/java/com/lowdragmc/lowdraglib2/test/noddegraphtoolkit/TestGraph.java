package com.lowdragmc.lowdraglib2.test.noddegraphtoolkit;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.Graph;

/**
 * An empty graph for the test mod's scenarios to fill with nodes.
 */
public class TestGraph extends Graph {
}
