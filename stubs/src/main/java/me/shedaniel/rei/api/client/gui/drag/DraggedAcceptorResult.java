// Stand-in for REI's answers to a drop: the stack was taken, or left to the next handler.
package me.shedaniel.rei.api.client.gui.drag;

public enum DraggedAcceptorResult {
    PASS,
    CONSUMED
}
