package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;

import dev.pellatec.kubejsstudio.compat.Compat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Standard GLFW cursors with a per-frame "wanted" slot. Call {@link #want} to request a shape;
 * call {@link #frame} once per frame so the cursor settles on the last requester and resets to
 * arrow when nobody asked.
 */
public final class StudioCursor {
	public enum Shape {
		ARROW(GLFW.GLFW_ARROW_CURSOR),
		TEXT(GLFW.GLFW_IBEAM_CURSOR),
		RESIZE_H(GLFW.GLFW_RESIZE_EW_CURSOR),
		RESIZE_V(GLFW.GLFW_RESIZE_NS_CURSOR),
		RESIZE_NWSE(GLFW.GLFW_RESIZE_NWSE_CURSOR),
		RESIZE_NESW(GLFW.GLFW_RESIZE_NESW_CURSOR);

		private final int glfw;

		Shape(int glfw) {
			this.glfw = glfw;
		}
	}

	/**
	 * One GLFW cursor handle per shape, created on first use and reused afterwards.
	 */
	private static final Map<Shape, Long> handles = new EnumMap<>(Shape.class);
	private static Shape wanted = Shape.ARROW;
	private static Shape active = Shape.ARROW;

	/** Request a shape for this frame; last caller in the frame wins. */
	public static void want(Shape shape) {
		wanted = shape;
	}

	/** End-of-frame settle: apply the request, then reset to arrow for the next frame. */
	public static void frame() {
		apply(wanted);
		wanted = Shape.ARROW;
	}

	/**
	 * Applies arrow immediately instead of waiting for the next frame() call.
	 */
	public static void reset() {
		wanted = Shape.ARROW;
		apply(Shape.ARROW);
	}

	public static Shape of(WindowDragHelper.ResizeHandle handle) {
		return switch (handle) {
			case LEFT, RIGHT -> Shape.RESIZE_H;
			case TOP, BOTTOM -> Shape.RESIZE_V;
			case TOP_LEFT, BOTTOM_RIGHT -> Shape.RESIZE_NWSE;
			case TOP_RIGHT, BOTTOM_LEFT -> Shape.RESIZE_NESW;
		};
	}

	private static void apply(Shape shape) {
		// Skips GLFW when the shape is already showing, so the cursor is set only on a change.
		if (shape == active) return;
		// With GLFW cursors unsupported, nothing is applied and active keeps its old value.
		if (!Compat.GLFW_CURSORS) return;
		// A 0L handle is cached like any other, so an unavailable shape is not requested again.
		long handle = handles.computeIfAbsent(shape, s -> GLFW.glfwCreateStandardCursor(s.glfw));
		// A NULL cursor means the shape is unavailable; keep the current cursor instead of
		// resetting it, except when arrow itself was asked for.
		if (handle == 0L && shape != Shape.ARROW) return;
		GLFW.glfwSetCursor(Minecraft.getInstance().getWindow().handle(), handle);
		active = shape;
	}

	private StudioCursor() {
	}
}
