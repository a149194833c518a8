// Stand-in for LDLib2's scene lighting modes.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum SceneLighting {
    LEVEL,
    ITEMS_3D
}
