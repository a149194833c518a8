// Stand-in for LDLib2's UI event: type, target, input values and propagation flags.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.lwjgl.glfw.GLFW;

public class UIEvent {
    public final String type;
    public UIElement target;
    public UIElement currentElement;
    public UIEventListener currentListener;
    public int button;
    public int keyCode;
    public int scanCode;
    public int modifiers;
    public char codePoint;
    public float x;
    public float y;
    public float deltaY;
    public float dragStartX;
    public float dragStartY;
    public UIElement relatedTarget;
    public String command;
    public HoverTooltips hoverTooltips;
    public DragHandler dragHandler;
    private boolean propagationStopped;
    private boolean immediatePropagationStopped;

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    public boolean isCtrlDown() {
        return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public void stopPropagation() {
        propagationStopped = true;
    }

    public void stopImmediatePropagation() {
        propagationStopped = true;
        immediatePropagationStopped = true;
    }

    public boolean isPropagationStopped() {
        return propagationStopped;
    }

    public boolean isImmediatePropagationStopped() {
        return immediatePropagationStopped;
    }
}
