// Stand-in for LDLib2's modular UI: holds the UI and its root, the focus, the screen size and the last mouse state.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public class ModularUI {
    public final UI ui;
    private final ModularUIWidget widget = new ModularUIWidget(this);
    @Nullable
    private UIElement focusedElement;
    @Nullable
    private UIElement lastHoveredElement;
    /** The element the mouse last went down on and its parents, innermost first: keys go there with nothing focused. */
    List<UIElement> pressedPath = List.of();
    @Nullable
    private UIElement dragSource;
    private float dragStartX;
    private float dragStartY;
    private int screenWidth;
    private int screenHeight;
    private float lastMouseX;
    private float lastMouseY;
    private final DragHandler dragHandler = new DragHandler();
    private final StyleEngine styleEngine = new StyleEngine();
    private int tickCounter;
    private final List<LongConsumer> frameCallbacks = new ArrayList<>();
    private boolean removed;

    public ModularUI(UI ui) {
        this.ui = ui;
        ui.rootElement.setModularUI(this);
        ui.rootElement.mounted();
    }

    public ModularUI(UI ui, @Nullable Player player) {
        this(ui);
    }

    public ModularUI shouldCloseOnEsc(boolean closeOnEsc) {
        return this;
    }

    public ModularUI shouldCloseOnKeyInventory(boolean closeOnKeyInventory) {
        return this;
    }

    /** Runs {@code callback} with the game clock's nanoseconds on each frame the UI is drawn. */
    public void addFrameCallback(LongConsumer callback) {
        frameCallbacks.add(callback);
    }

    /** One drawn frame: the frame callbacks run. */
    public void frame() {
        long now = Util.getNanos();
        for (LongConsumer callback : List.copyOf(frameCallbacks)) {
            callback.accept(now);
        }
    }

    /** Tears the UI down once its screen is gone. */
    public void onRemoved() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * The deepest displayed element whose laid-out box holds the point, or null. Nothing is laid out here, so only
     * elements given a size can be hit.
     */
    @Nullable
    public UIElement hitTestAtScreen(float x, float y) {
        return hitTest(ui.rootElement, x, y);
    }

    @Nullable
    private static UIElement hitTest(UIElement element, float x, float y) {
        if (!element.isDisplayed()) {
            return null;
        }
        for (UIElement child : element.getChildren().reversed()) {
            UIElement hit = hitTest(child, x, y);
            if (hit != null) {
                return hit;
            }
        }
        return UIElement.isMouseOver(element.getPositionX(), element.getPositionY(), element.getSizeWidth(),
                element.getSizeHeight(), x, y) ? element : null;
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui);
    }

    public UIElement getRoot() {
        return ui.rootElement;
    }

    public void setMenu(@Nullable AbstractContainerMenu menu) {
    }

    /** The element in the tree with this id, or null. */
    @Nullable
    public UIElement getElementById(String id) {
        return find(ui.rootElement, id);
    }

    @Nullable
    private static UIElement find(UIElement element, String id) {
        if (!id.isEmpty() && id.equals(element.getId())) {
            return element;
        }
        for (UIElement child : element.getChildren()) {
            UIElement found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    ModularUIWidget getWidget() {
        return widget;
    }

    /** Sizes the UI to the screen; nothing is laid out, but every displayed element hears "layoutChanged". */
    public void init(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        for (UIElement element : displayed()) {
            element.fireLocal(new UIEvent("layoutChanged", element));
        }
    }

    /** Runs one UI tick: every displayed element gets {@link UIElement#screenTick()}. */
    public void tick() {
        tickCounter++;
        for (UIElement element : displayed()) {
            element.screenTick();
        }
    }

    private List<UIElement> displayed() {
        List<UIElement> elements = new ArrayList<>();
        collectDisplayed(ui.rootElement, elements);
        return elements;
    }

    private static void collectDisplayed(UIElement element, List<UIElement> out) {
        if (!element.isDisplayed()) {
            return;
        }
        out.add(element);
        for (UIElement child : element.getChildren()) {
            collectDisplayed(child, out);
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public float getLastMouseX() {
        return lastMouseX;
    }

    public float getLastMouseY() {
        return lastMouseY;
    }

    void setLastMouse(float x, float y) {
        lastMouseX = x;
        lastMouseY = y;
    }

    @Nullable
    public UIElement getLastHoveredElement() {
        return lastHoveredElement;
    }

    void setLastHoveredElement(@Nullable UIElement element) {
        lastHoveredElement = element;
    }

    public void setAllowDebugMode(boolean allowDebugMode) {
    }

    public void setDrawDrag(boolean drawDrag) {
    }

    /** Starts a drag from {@code source} at the last mouse position. */
    void startDrag(UIElement source, @Nullable Object object, @Nullable IGuiTexture texture) {
        dragSource = source;
        dragStartX = lastMouseX;
        dragStartY = lastMouseY;
        dragHandler.draggingObject = object;
    }

    @Nullable
    UIElement getDragSource() {
        return dragSource;
    }

    float getDragStartX() {
        return dragStartX;
    }

    float getDragStartY() {
        return dragStartY;
    }

    void endDrag() {
        dragSource = null;
        dragHandler.draggingObject = null;
    }

    /** UI ticks run since the UI was made. */
    public int getTickCounter() {
        return tickCounter;
    }

    public StyleEngine getStyleEngine() {
        return styleEngine;
    }

    DragHandler getDragHandler() {
        return dragHandler;
    }

    @Nullable
    public UIElement getFocusedElement() {
        return focusedElement;
    }

    /**
     * Moves the focus to {@code element} (null clears it). The old element hears "blur" and the new one
     * "focus", each with the other as the related target.
     */
    public void requestFocus(@Nullable UIElement element) {
        UIElement old = focusedElement;
        if (old == element) {
            return;
        }
        focusedElement = element;
        if (old != null) {
            UIEvent blur = new UIEvent("blur", old);
            blur.relatedTarget = element;
            old.fireEvent(blur);
        }
        if (element != null && focusedElement == element) {
            UIEvent focus = new UIEvent("focus", element);
            focus.relatedTarget = old;
            element.fireEvent(focus);
        }
    }
}
