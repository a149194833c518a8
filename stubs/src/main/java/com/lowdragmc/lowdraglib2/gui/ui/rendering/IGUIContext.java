// Stand-in for LDLib2's drawing context seen by element renderers.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

public interface IGUIContext {
}
