package com.lowdragmc.lowdraglib2.test.noddegraphtoolkit;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.BaseNode;

import java.util.List;

/**
 * The test graph's adder: two number inputs, {@code in1} and {@code in2}, and their sum on {@code out}.
 */
public class TestAddNode extends BaseNode {

    @Override
    public List<String> inputs() {
        return List.of("in1", "in2");
    }

    @Override
    public List<String> outputs() {
        return List.of("out");
    }
}
