// Stand-in for LDLib2's drag state of a modular UI: what is being dragged.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import org.jetbrains.annotations.Nullable;

public class DragHandler {
    @Nullable
    public Object draggingObject;
}
