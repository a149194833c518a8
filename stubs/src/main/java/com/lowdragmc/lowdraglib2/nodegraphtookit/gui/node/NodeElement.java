// Stand-in for the node graph toolkit's node element: a node's box with its title.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;

import org.jetbrains.annotations.Nullable;

public class NodeElement extends ModelElement {
    private final Label title = new Label();

    public NodeElement(NodeModel model) {
        addClass("__node-element__");
        title.setText(model.getNode().getClass().getSimpleName(), false);
        addChild(title);
    }

    @Nullable
    public UIElement getNodeTittle() {
        return title;
    }
}
