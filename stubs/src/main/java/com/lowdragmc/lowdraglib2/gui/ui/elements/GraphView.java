// Stand-in for LDLib2's pannable, zoomable graph view: its content root, scale and level of detail.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class GraphView extends UIElement {
    public final UIElement contentRoot = new UIElement();
    private float scale = 1f;
    private GraphViewLod lod = GraphViewLod.FULL;

    public GraphView() {
        addChild(contentRoot);
    }

    public float getScale() {
        return scale;
    }

    public GraphViewLod getLod() {
        return lod;
    }
}
