package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;

import dev.pellatec.kubejsstudio.compat.Compat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Hovered-widget cursor shapes, applied at GLFW level with a per-frame latch.
 */
public final class StudioCursor {

    public enum Shape {

        ARROW(GLFW.GLFW_ARROW_CURSOR),
        TEXT(GLFW.GLFW_IBEAM_CURSOR),
        RESIZE_H(GLFW.GLFW_HRESIZE_CURSOR),
        RESIZE_V(GLFW.GLFW_VRESIZE_CURSOR),
        RESIZE_NWSE(GLFW.GLFW_RESIZE_NWSE_CURSOR),
        RESIZE_NESW(GLFW.GLFW_RESIZE_NESW_CURSOR);

        private final int glfw;

        Shape(int glfw) {
            this.glfw = glfw;
        }
    }

    /**
     * One GLFW cursor per shape, created on first use and then reused. A failed creation stores 0
     * in the map and is never retried.
     */
    private static final Map<Shape, Long> handles = new EnumMap<>(Shape.class);

    private static Shape wanted = Shape.ARROW;
    /**
     * Assumes the window starts on the arrow, so an early ARROW request makes no GLFW call.
     */
    private static Shape active = Shape.ARROW;

    /** Asks for a shape this frame; the last call wins. */
    public static void want(Shape shape) {
        wanted = shape;
    }

    /** Commit this frame's shape and reset the latch to ARROW. */
    public static void frame() {
        apply(wanted);
        // Cleared after each commit, so the cursor returns to the arrow on the first frame in
        // which no widget asks for a shape.
        wanted = Shape.ARROW;
    }

    /** Drops the pending shape and restores the arrow cursor. */
    public static void reset() {
        wanted = Shape.ARROW;
        apply(Shape.ARROW);
    }

    public static Shape of(WindowDragHelper.ResizeHandle handle) {
        // The switch has no default, so it must cover every handle to compile; corners map to the
        // diagonal shapes.
        return switch (handle) {
            case LEFT, RIGHT -> Shape.RESIZE_H;
            case TOP, BOTTOM -> Shape.RESIZE_V;
            case TOP_LEFT, BOTTOM_RIGHT -> Shape.RESIZE_NWSE;
            case TOP_RIGHT, BOTTOM_LEFT -> Shape.RESIZE_NESW;
        };
    }

    private static void apply(Shape shape) {
        // Skipping an unchanged shape means GLFW is only called on a change, not every frame. With
        // cursors disabled, active never changes.
        if (shape == active || !Compat.GLFW_CURSORS) {
            return;
        }
        long handle = handles.computeIfAbsent(shape,
                s -> GLFW.glfwCreateStandardCursor(s.glfw));
        // A failed cursor creation yields 0; only the arrow may fall back to the default cursor.
        if (handle == 0L && shape != Shape.ARROW) {
            return;
        }
        GLFW.glfwSetCursor(Minecraft.m_91087_().m_91268_().m_85439_(), handle);
        active = shape;
    }

    private StudioCursor() {
    }
}
