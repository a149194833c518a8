// Stand-in for REI's screen registry: the drop handlers plugins register.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;

import net.minecraft.client.gui.screens.Screen;

/**
 * A class built with new here; REI's ScreenRegistry is an interface reached through getInstance().
 */
public class ScreenRegistry {
    private final List<DraggableStackVisitor<?>> draggableStackVisitors = new ArrayList<>();

    public <T extends Screen> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor) {
        draggableStackVisitors.add(visitor);
    }

    public List<DraggableStackVisitor<?>> getDraggableStackVisitors() {
        return draggableStackVisitors;
    }
}
