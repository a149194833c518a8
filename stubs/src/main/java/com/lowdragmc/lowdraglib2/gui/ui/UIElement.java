// Stand-in for LDLib2's UI element: the element tree, classes, styles, listeners, visibility and focus.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.animation.Animation;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.style.ElementStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.LayoutStyle;
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import dev.vfyjxf.taffy.geometry.TaffyPoint;
import dev.vfyjxf.taffy.geometry.TaffyRect;
import dev.vfyjxf.taffy.tree.Layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

public class UIElement {
    private final List<UIElement> children = new ArrayList<>();
    private final Set<String> classes = new LinkedHashSet<>();
    private final Map<String, List<UIEventListener>> captureListeners = new LinkedHashMap<>();
    private final Map<String, List<UIEventListener>> bubbleListeners = new LinkedHashMap<>();
    private final LayoutStyle layout = new LayoutStyle();
    private final ElementStyle style = new ElementStyle();
    @Nullable
    private UIElement parent;
    @Nullable
    private ModularUI modularUI;
    private String id = "";
    private boolean visible = true;
    private boolean display = true;
    private boolean focusable;
    private boolean active = true;

    // --- tree ---

    public UIElement addChild(UIElement child) {
        return addChildAt(child, children.size());
    }

    public UIElement addChildAt(UIElement child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.max(0, Math.min(index, children.size())), child);
        child.parent = this;
        if (getModularUI() != null) {
            child.mounted();
        }
        return this;
    }

    /** Runs {@link #onAdded()} on this element and its subtree once they hang under a modular UI. */
    void mounted() {
        onAdded();
        for (UIElement child : List.copyOf(children)) {
            child.mounted();
        }
    }

    /** Called when this element becomes part of a tree held by a modular UI. */
    protected void onAdded() {
    }

    public UIElement addChildren(UIElement... elements) {
        for (UIElement element : elements) {
            addChild(element);
        }
        return this;
    }

    public boolean removeChild(UIElement child) {
        if (!children.remove(child)) {
            return false;
        }
        child.detached();
        return true;
    }

    public UIElement clearAllChildren() {
        for (UIElement child : List.copyOf(children)) {
            removeChild(child);
        }
        return this;
    }

    /** Drops the focus held inside a subtree that leaves the tree, then unlinks it from its parent. */
    private void detached() {
        ModularUI ui = getModularUI();
        if (ui != null) {
            UIElement focused = ui.getFocusedElement();
            if (focused != null && (focused == this || isAncestorOf(focused))) {
                ui.requestFocus(null);
            }
        }
        parent = null;
    }

    public List<UIElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Puts the children in the given order; the order must hold each child exactly once. */
    public UIElement reorderChildren(List<UIElement> order) {
        Set<UIElement> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (UIElement child : order) {
            if (child.parent != this || !seen.add(child)) {
                throw new IllegalArgumentException("Not an order of this element's children: " + order);
            }
        }
        if (seen.size() != children.size()) {
            throw new IllegalArgumentException("The order leaves out children: " + order);
        }
        children.clear();
        children.addAll(order);
        return this;
    }

    /** The element that children added to this one belong in. */
    public UIElement getContentHost() {
        return this;
    }

    @Nullable
    public UIElement getParent() {
        return parent;
    }

    public boolean isAncestorOf(UIElement element) {
        for (UIElement p = element.parent; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public ModularUI getModularUI() {
        UIElement root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.modularUI;
    }

    void setModularUI(@Nullable ModularUI modularUI) {
        this.modularUI = modularUI;
    }

    // --- id and classes ---

    public String getId() {
        return id;
    }

    /** Sets the id; null clears it. */
    public UIElement setId(@Nullable String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    /** The elements of this subtree, this one included, with the id {@code id}. */
    public Stream<UIElement> selectId(String id) {
        return selfAndAllChildren().filter(e -> id.equals(e.id));
    }

    /** Every element under this one, depth first. */
    public Stream<UIElement> allChildrenStream() {
        return children.stream().flatMap(UIElement::selfAndAllChildren);
    }

    /** This element and every element under it, depth first. */
    public Stream<UIElement> selfAndAllChildren() {
        return Stream.concat(Stream.of(this), allChildrenStream());
    }

    public UIElement addClass(String name) {
        classes.add(name);
        return this;
    }

    public UIElement removeClass(String name) {
        classes.remove(name);
        return this;
    }

    public UIElement removeClasses(String... names) {
        for (String name : names) {
            classes.remove(name);
        }
        return this;
    }

    public boolean hasClass(String name) {
        return classes.contains(name);
    }

    // --- layout and style ---

    public UIElement layout(Consumer<LayoutStyle> builder) {
        builder.accept(layout);
        return this;
    }

    public LayoutStyle getLayout() {
        return layout;
    }

    public UIElement style(Consumer<ElementStyle> builder) {
        builder.accept(style);
        return this;
    }

    public ElementStyle getStyle() {
        return style;
    }

    /** The computed layout; nothing is laid out here, so it holds zero offsets. */
    public Layout getTaffyLayout() {
        return new Layout(new TaffyPoint(0, 0), new TaffyRect(0, 0, 0, 0), new TaffyRect(0, 0, 0, 0));
    }

    /**
     * The width set in the layout style, else that percentage of the parent's content width, else all of it (the
     * root's parent is the screen). Nothing is laid out: children fill their parent, one over the other.
     */
    public float getSizeWidth() {
        if (layout.get("width") instanceof Float f) {
            return f;
        }
        float whole = parent != null ? parent.getContentWidth() : modularUI != null ? modularUI.getScreenWidth() : 0f;
        return layout.get("widthPercent") instanceof Float p ? whole * p / 100f : whole;
    }

    /** As {@link #getSizeWidth()}, for the height. */
    public float getSizeHeight() {
        if (layout.get("height") instanceof Float f) {
            return f;
        }
        float whole = parent != null ? parent.getContentHeight() : modularUI != null ? modularUI.getScreenHeight() : 0f;
        return layout.get("heightPercent") instanceof Float p ? whole * p / 100f : whole;
    }

    /** The parent's content corner: nothing is laid out, so every child starts there. */
    public float getPositionX() {
        return parent != null ? parent.getContentX() : 0f;
    }

    public float getPositionY() {
        return parent != null ? parent.getContentY() : 0f;
    }

    /** The left edge of the padding box; there are no borders here, so it is the position. */
    public float getPaddingX() {
        return getPositionX();
    }

    public float getContentX() {
        return getPositionX() + padding("paddingLeft");
    }

    public float getContentY() {
        return getPositionY() + padding("paddingTop");
    }

    public float getContentWidth() {
        return Math.max(0f, getSizeWidth() - padding("paddingLeft") - padding("paddingRight"));
    }

    public float getContentHeight() {
        return Math.max(0f, getSizeHeight() - padding("paddingTop") - padding("paddingBottom"));
    }

    /** One side's padding as set in the layout style: the side's own value, else paddingAll, else 0. */
    private float padding(String side) {
        if (layout.get(side) instanceof Float f) {
            return f;
        }
        return layout.get("paddingAll") instanceof Float f ? f : 0f;
    }

    /** Turns a screen-space mouse offset into this element's local space; nothing is transformed here. */
    public Vector2f getLocalMouseNormal(float x, float y) {
        return new Vector2f(x, y);
    }

    public Vector2f worldToLocalLayoutOffset(Vector2f world) {
        return new Vector2f(world.x - getPositionX(), world.y - getPositionY());
    }

    /** Keeps the element inside the screen; a layout step, so nothing moves here. */
    public void adaptPositionToScreen() {
    }

    public UIElement setOverflowVisible(boolean overflowVisible) {
        return this;
    }

    // --- visibility ---

    public boolean isVisible() {
        return visible;
    }

    public UIElement setDisplay(boolean display) {
        this.display = display;
        return this;
    }

    public boolean isDisplayed() {
        return display;
    }

    public UIElement setAllowHitTest(boolean allowHitTest) {
        return this;
    }

    public UIElement setActive(boolean active) {
        this.active = active;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    // --- focus ---

    public UIElement setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public void focus() {
        ModularUI ui = getModularUI();
        if (ui != null) {
            ui.requestFocus(this);
        }
    }

    public void blur() {
        ModularUI ui = getModularUI();
        if (ui != null && ui.getFocusedElement() == this) {
            ui.requestFocus(null);
        }
    }

    public boolean isFocused() {
        ModularUI ui = getModularUI();
        return ui != null && ui.getFocusedElement() == this;
    }

    /** Whether the focused element is this element or one of its descendants. */
    public boolean isChildFocused() {
        ModularUI ui = getModularUI();
        UIElement focused = ui == null ? null : ui.getFocusedElement();
        return focused != null && (focused == this || isAncestorOf(focused));
    }

    // --- hover ---

    public static boolean isMouseOver(float x, float y, float width, float height, float mouseX, float mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean isSelfOrChildHover() {
        ModularUI ui = getModularUI();
        UIElement hovered = ui == null ? null : ui.getLastHoveredElement();
        return hovered != null && (hovered == this || isAncestorOf(hovered));
    }

    /** One UI tick for this element: its "tick" listeners run. */
    public void screenTick() {
        fireLocal(new UIEvent("tick", this));
    }

    // --- drag ---

    /** Starts dragging from this element: until release it hears "dragSourceUpdate", then "dragEnd". */
    public void startDrag(@Nullable Object dragObject, @Nullable IGuiTexture dragTexture) {
        ModularUI ui = getModularUI();
        if (ui != null) {
            ui.startDrag(this, dragObject, dragTexture);
        }
    }

    // --- drawing ---

    public void drawBackgroundAdditional(IGUIContext context) {
    }

    // --- events ---

    public UIElement addEventListener(String type, UIEventListener listener) {
        return addEventListener(type, listener, false);
    }

    public UIElement addEventListener(String type, UIEventListener listener, boolean useCapture) {
        (useCapture ? captureListeners : bubbleListeners).computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
        return this;
    }

    public UIElement removeEventListener(String type, UIEventListener listener) {
        return removeEventListener(type, listener, false);
    }

    public UIElement removeEventListener(String type, UIEventListener listener, boolean useCapture) {
        List<UIEventListener> list = (useCapture ? captureListeners : bubbleListeners).get(type);
        if (list != null) {
            list.remove(listener);
        }
        return this;
    }

    /**
     * Dispatches {@code event}: sets its target to this element when unset, runs the capture listeners
     * from the root down to the target, then the other listeners from the target up to the root,
     * stopping once propagation is stopped. A "mouseDown" then focuses the nearest focusable element
     * at or above the target, or clears the focus when there is none.
     */
    public void fireEvent(UIEvent event) {
        if (event.target == null) {
            event.target = this;
        }
        List<UIElement> path = new ArrayList<>();
        for (UIElement e = event.target; e != null; e = e.parent) {
            path.add(e);
        }
        dispatch:
        {
            for (int i = path.size() - 1; i >= 0; i--) {
                if (path.get(i).runListeners(event, true)) {
                    break dispatch;
                }
            }
            for (UIElement e : path) {
                if (e.runListeners(event, false)) {
                    break dispatch;
                }
            }
        }
        if ("mouseDown".equals(event.type)) {
            // Read from the root the path held, as a listener may have taken the target out of the tree.
            ModularUI pressedIn = path.get(path.size() - 1).modularUI;
            if (pressedIn != null) {
                pressedIn.pressedPath = path;
            }
            ModularUI ui = event.target.getModularUI();
            if (ui != null) {
                UIElement focus = event.target;
                while (focus != null && !focus.focusable) {
                    focus = focus.parent;
                }
                ui.requestFocus(focus);
            }
        }
    }

    /** Runs this element's own listeners for {@code event}, capture ones first, without propagating. */
    void fireLocal(UIEvent event) {
        if (!runListeners(event, true)) {
            runListeners(event, false);
        }
    }

    /** Runs this element's listeners of one phase; true when propagation was stopped. */
    private boolean runListeners(UIEvent event, boolean capture) {
        List<UIEventListener> list = (capture ? captureListeners : bubbleListeners).get(event.type);
        if (list != null) {
            for (UIEventListener listener : List.copyOf(list)) {
                event.currentElement = this;
                event.currentListener = listener;
                listener.onUIEvent(event);
                if (event.isImmediatePropagationStopped()) {
                    return true;
                }
            }
        }
        return event.isPropagationStopped();
    }

    // --- names, subtree queries, inline styles and animations ---

    private final Map<String, Object> inlineStyles = new LinkedHashMap<>();
    private final List<Stylesheet> localStylesheets = new ArrayList<>();
    private final List<Animation> animations = new ArrayList<>();

    public Set<String> getClasses() {
        return Collections.unmodifiableSet(classes);
    }

    /** The element's name as a stylesheet selects it: its class's simple name. */
    public String getElementName() {
        return getClass().getSimpleName();
    }

    /** Takes this element out of its parent; false when it has none. */
    public boolean removeSelf() {
        return parent != null && parent.removeChild(this);
    }

    public UIElement setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * The elements of this subtree, this one included, in tree order, that a simple selector picks:
     * {@code .class}, {@code #id}, or an element name.
     */
    public Stream<UIElement> select(String selector) {
        List<UIElement> out = new ArrayList<>();
        collectSelected(selector, out);
        return out.stream();
    }

    public <T extends UIElement> Stream<T> select(String selector, Class<T> type) {
        return select(selector).filter(type::isInstance).map(type::cast);
    }

    private void collectSelected(String selector, List<UIElement> out) {
        boolean match = selector.startsWith(".") ? classes.contains(selector.substring(1))
                : selector.startsWith("#") ? id.equals(selector.substring(1))
                : getElementName().equals(selector);
        if (match) {
            out.add(this);
        }
        for (UIElement child : children) {
            child.collectSelected(selector, out);
        }
    }

    /** Sets a style property by its stylesheet name; a null value removes it. */
    public UIElement lss(String property, @Nullable Object value, StyleOrigin origin) {
        if (value == null) {
            inlineStyles.remove(property);
        } else {
            inlineStyles.put(property, value);
        }
        return this;
    }

    /** Adds a stylesheet that applies to this subtree only. */
    public UIElement addLocalStylesheet(Stylesheet stylesheet) {
        localStylesheets.add(stylesheet);
        return this;
    }

    /** Keeps mouse presses, releases and clicks from reaching the elements above this one. */
    public UIElement stopInteractionEventsPropagation() {
        for (String type : List.of("mouseDown", "mouseUp", "mouseClick", "doubleClick")) {
            addEventListener(type, UIEvent::stopPropagation);
        }
        return this;
    }

    /** Starts describing an animation of this element's style; it runs once started. */
    public Animation animation() {
        Animation animation = new Animation();
        animations.add(animation);
        return animation;
    }

    public UIElement animation(Consumer<Animation> builder) {
        builder.accept(animation());
        return this;
    }

    /** The mouse position in this element's space; no transforms are applied here, so it is unchanged. */
    public Vector2f getLocalMouse(float x, float y) {
        return new Vector2f(x, y);
    }

    /** A point of this element's space in screen space; no transforms are applied here, so it is unchanged. */
    public Vector2f getWorldMouse(float x, float y) {
        return new Vector2f(x, y);
    }

    /** Whether layout left the element outside its clipping area; nothing is laid out here. */
    public boolean isCulled() {
        return false;
    }

    /**
     * Draws nothing, as drawing does nothing here; a UI's root drawn by its screen sets the hovered element's
     * tooltip for the frame, as the UI does when it draws itself.
     */
    public void drawInBackground(IGUIContext context) {
        if (modularUI != null && parent == null && context instanceof GUIContext gui) {
            modularUI.getWidget().extractTooltip(gui.graphics);
        }
    }

    public void drawBackgroundTexture(IGUIContext context) {
    }

    /** Whether a point of this element's space lies in its box. */
    public boolean isIntersectWithPoint(double localX, double localY) {
        return isMouseOver(getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight(), (float) localX, (float) localY);
    }

    /**
     * Reads saved element data: {@code id}, {@code class} (names split by spaces) and {@code children}, each
     * built as its {@code type} names ({@code label}, {@code button}, else a plain element).
     */
    public void deserialize(ValueInput input) {
        input.getString("id").ifPresent(this::setId);
        input.getString("class").ifPresent(names -> {
            for (String name : names.split("\\s+")) {
                if (!name.isEmpty()) {
                    addClass(name);
                }
            }
        });
        for (ValueInput child : input.childrenListOrEmpty("children")) {
            UIElement element = UI.element(child.getString("type").orElse(""));
            element.deserialize(child);
            addChild(element);
        }
    }
}
