// Stand-in for REI's drop handler of a kind of screen: where dragged stacks may land there, and what a drop does.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;

import net.minecraft.client.gui.screens.Screen;

public interface DraggableStackVisitor<T extends Screen> {
    <R extends Screen> boolean isHandingScreen(R screen);

    default DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack) {
        return DraggedAcceptorResult.PASS;
    }

    default Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack) {
        return Stream.empty();
    }

    /** An area of the screen that accepts the dragged stack. */
    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle rectangle) {
            return () -> rectangle;
        }
    }
}
