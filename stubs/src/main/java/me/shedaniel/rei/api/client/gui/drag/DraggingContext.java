// Stand-in for REI's drag in progress: where the mouse is.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.math.Point;

import net.minecraft.client.gui.screens.Screen;

public interface DraggingContext<T extends Screen> {
    Point getCurrentPosition();
}
