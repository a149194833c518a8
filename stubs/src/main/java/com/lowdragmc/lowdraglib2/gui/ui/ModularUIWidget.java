// Stand-in for LDLib2's screen-side widget of a modular UI: turns the game's input into UI events.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.jetbrains.annotations.Nullable;

public class ModularUIWidget {
    private final ModularUI modularUI;
    @Nullable
    private UIElement pressed;

    ModularUIWidget(ModularUI modularUI) {
        this.modularUI = modularUI;
    }

    /** Where key events go: the focused element, else the root. */
    private UIElement keyTarget() {
        UIElement focused = modularUI.getFocusedElement();
        return focused != null && focused.getModularUI() == modularUI ? focused : modularUI.getRoot();
    }

    /** Where mouse events go: the hovered element, else the root (nothing is hit-tested here). */
    private UIElement mouseTarget() {
        UIElement hovered = modularUI.getLastHoveredElement();
        return hovered != null && hovered.getModularUI() == modularUI ? hovered : modularUI.getRoot();
    }

    /** Fires "keyDown" on the focused element; true when a listener stopped the event. */
    public boolean keyPressed(KeyEvent key) {
        return fireKey("keyDown", key);
    }

    private boolean fireKey(String type, KeyEvent key) {
        UIElement target = keyTarget();
        UIEvent event = new UIEvent(type, target);
        event.keyCode = key.key();
        event.scanCode = key.scancode();
        event.modifiers = key.modifiers();
        target.fireEvent(event);
        return event.isPropagationStopped();
    }

    /** Fires "charTyped" on the focused element; true when a listener stopped the event. */
    public boolean charTyped(CharacterEvent character) {
        UIElement target = keyTarget();
        UIEvent event = new UIEvent("charTyped", target);
        event.codePoint = (char) character.codepoint();
        event.modifiers = character.modifiers();
        target.fireEvent(event);
        return event.isPropagationStopped();
    }

    public boolean mouseClicked(MouseButtonEvent mouse, boolean doubleClick) {
        modularUI.setLastMouse((float) mouse.x(), (float) mouse.y());
        UIElement target = mouseTarget();
        pressed = target;
        boolean stopped = fireMouse("mouseDown", target, mouse);
        if (doubleClick) {
            stopped |= fireMouse("doubleClick", target, mouse);
        }
        return stopped;
    }

    public boolean mouseReleased(MouseButtonEvent mouse) {
        modularUI.setLastMouse((float) mouse.x(), (float) mouse.y());
        UIElement target = mouseTarget();
        UIElement source = modularUI.getDragSource();
        if (source != null) {
            UIElement hovered = modularUI.getLastHoveredElement();
            if (hovered != null) {
                fireDrag("dragPerform", hovered, mouse);
            }
            fireDrag("dragEnd", source, mouse);
            modularUI.endDrag();
        }
        boolean stopped = fireMouse("mouseUp", target, mouse);
        if (pressed == target) {
            stopped |= fireMouse("mouseClick", target, mouse);
        }
        pressed = null;
        return stopped;
    }

    /** While a drag runs, the source hears "dragSourceUpdate" and the hovered element "dragUpdate". */
    public boolean mouseDragged(MouseButtonEvent mouse, double deltaX, double deltaY) {
        modularUI.setLastMouse((float) mouse.x(), (float) mouse.y());
        UIElement source = modularUI.getDragSource();
        if (source == null) {
            return false;
        }
        fireDrag("dragSourceUpdate", source, mouse);
        UIElement hovered = modularUI.getLastHoveredElement();
        if (hovered != null) {
            fireDrag("dragUpdate", hovered, mouse);
        }
        return true;
    }

    private void fireDrag(String type, UIElement target, MouseButtonEvent mouse) {
        UIEvent event = new UIEvent(type, target);
        event.x = (float) mouse.x();
        event.y = (float) mouse.y();
        event.button = mouse.button();
        event.dragStartX = modularUI.getDragStartX();
        event.dragStartY = modularUI.getDragStartY();
        event.dragHandler = modularUI.getDragHandler();
        target.fireEvent(event);
    }

    public void mouseMoved(double x, double y) {
        modularUI.setLastMouse((float) x, (float) y);
    }

    private boolean fireMouse(String type, UIElement target, MouseButtonEvent mouse) {
        UIEvent event = new UIEvent(type, target);
        event.x = (float) mouse.x();
        event.y = (float) mouse.y();
        event.button = mouse.button();
        event.modifiers = mouse.buttonInfo().modifiers();
        target.fireEvent(event);
        return event.isPropagationStopped();
    }
}
