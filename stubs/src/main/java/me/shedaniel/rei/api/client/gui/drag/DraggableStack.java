// Stand-in for REI's dragged stack: the entry the player drags out of REI's list.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.rei.api.common.entry.EntryStack;

public interface DraggableStack {
    EntryStack<?> getStack();
}
