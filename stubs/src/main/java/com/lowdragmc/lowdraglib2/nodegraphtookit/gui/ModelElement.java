// Stand-in for the node graph toolkit's element of a model.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public class ModelElement extends UIElement {
}
