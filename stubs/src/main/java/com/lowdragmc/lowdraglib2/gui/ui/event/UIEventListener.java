// Stand-in for LDLib2's UI event listener: a callback run with the event it handles.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onUIEvent(UIEvent event);
}
