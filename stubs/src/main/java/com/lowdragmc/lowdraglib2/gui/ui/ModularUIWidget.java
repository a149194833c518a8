// Stand-in for LDLib2's screen-side widget of a modular UI: turns the game's input into UI events and runs the elements' renderers each frame.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class ModularUIWidget {
    private final ModularUI modularUI;
    @Nullable
    private UIElement pressed;

    ModularUIWidget(ModularUI modularUI) {
        this.modularUI = modularUI;
    }

    /** Where key events go: the focused element, else the last pressed one or its nearest parent still in the UI. */
    private UIElement keyTarget() {
        UIElement focused = modularUI.getFocusedElement();
        if (focused != null && focused.getModularUI() == modularUI) {
            return focused;
        }
        for (UIElement pressed : modularUI.pressedPath) {
            if (pressed.getModularUI() == modularUI) {
                return pressed;
            }
        }
        return modularUI.getRoot();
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

    /**
     * Points the mouse at {@code element} (null: at nothing), which becomes the hovered element: nothing is
     * hit-tested here, so the caller says what is under the mouse. The old one hears "mouseLeave", the new one
     * "mouseEnter".
     */
    public void mouseOver(@Nullable UIElement element) {
        UIElement old = modularUI.getLastHoveredElement();
        if (old == element) {
            return;
        }
        modularUI.setLastHoveredElement(element);
        if (old != null) {
            old.fireLocal(new UIEvent("mouseLeave", old));
        }
        if (element != null) {
            element.fireLocal(new UIEvent("mouseEnter", element));
        }
    }

    /**
     * One frame: every shown element's renderer draws its background, then its children, then its overlay; then
     * the hovered element's tooltip (from a "hoverTooltips" listener, else the nearest styled tooltips) is set
     * for the frame at the mouse, in the UI's own pixels.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GUIContext context = GUIContext.of(graphics, mouseX, mouseY, partialTick);
        draw(modularUI.getRoot(), context);
        extractTooltip(graphics);
    }

    /** Sets the hovered element's tooltip for the frame at the mouse, in the UI's own pixels. */
    void extractTooltip(GuiGraphicsExtractor graphics) {
        UIElement hovered = modularUI.getLastHoveredElement();
        if (hovered == null || hovered.getModularUI() != modularUI) {
            return;
        }
        List<Component> lines = tooltips(hovered);
        if (!lines.isEmpty()) {
            int x = Math.round(modularUI.getLastMouseX());
            int y = Math.round(modularUI.getLastMouseY());
            graphics.setTooltipForNextFrame(LDFonts.font(), lines, Optional.empty(), x, y, null);
        }
    }

    private static void draw(UIElement element, GUIContext context) {
        if (!element.isDisplayed() || !element.isVisible()) {
            return;
        }
        UIElementRenderer<UIElement> renderer = UIElementRendererRegistry.rendererOf(element);
        renderer.drawBackgroundAdditional(element, context);
        for (UIElement child : List.copyOf(element.getChildren())) {
            draw(child, context);
        }
        renderer.drawBackgroundOverlay(element, context);
    }

    private static List<Component> tooltips(UIElement hovered) {
        UIEvent event = new UIEvent("hoverTooltips", hovered);
        hovered.fireEvent(event);
        if (event.hoverTooltips != null) {
            return event.hoverTooltips.content().stream()
                    .map(line -> line instanceof Component c ? c : Component.literal(String.valueOf(line))).toList();
        }
        for (UIElement e = hovered; e != null; e = e.getParent()) {
            if (!e.getStyle().getTooltips().isEmpty()) {
                return List.copyOf(e.getStyle().getTooltips());
            }
        }
        return List.of();
    }
}
