package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRendererRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.Prefs;
import dev.pellatec.kubejsstudio.client.Settings;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;

import java.util.function.Consumer;

import net.minecraft.util.Mth;

/**
 * Splits whose pane collapses into a thin rail and restores with one click, keeping the
 * remembered size. Two flavours:
 * <ul>
 *   <li>{@link #horizontal} / {@link #vertical} / {@link #verticalCollapseSecond} — collapse
 *       one pane to a rail; the horizontal grip shows {@code ⋮}, the vertical one {@code ⋯}.</li>
 *   <li>{@link #verticalDock} — a dock below the main pane that is either expanded or
 *       collapsed to its header, reusing {@code PendingDock}.</li>
 * </ul>
 */
public final class CollapsibleSplit {

    private static final float DIVIDER   = 4f;
    private static final float RAIL      = 9f;
    private static final float CLICK_SLOP = 4f;
    private static final int DOCK_HEADER = 24;
    private static final int DOCK_MIN    = 60;
    private static final int DOCK_MAX    = 240;
    private static final int MAIN_MIN    = 260;

    private static final int DOCK_COLLAPSE_MARGIN = 25;


    private static final float FIRST_MIN = 170f;
    private static final float SECOND_MIN = 48f;
    private static final float COLLAPSE_MARGIN   = 25f;
    private static final int FLOAT_Z     = 200;

    /**
     * Tallest the floating panel may be: the split height less the top rail, but never under
     * SECOND_MIN. For h=300 this gives 291; for h=40 it still gives 48.
     */
    private static float overlayMax(float h) {
        return Math.max(SECOND_MIN, h - RAIL);
    }

    static {
        // Each private split subclass is registered with the default renderer.
        UIElementRendererRegistry.register(HSplit.class, UIElementRendererRegistry.defaultRenderer());
        UIElementRendererRegistry.register(VSplit.class, UIElementRendererRegistry.defaultRenderer());
        UIElementRendererRegistry.register(VSplitSecond.class, UIElementRendererRegistry.defaultRenderer());
        UIElementRendererRegistry.register(DockSplit.class, UIElementRendererRegistry.defaultRenderer());
    }

    /** Horizontal split whose first pane collapses to a left rail. */
    public static UIElement horizontal(UIElement side, UIElement main, float percent, float minPercent) {
        return horizontal(side, main, percent, minPercent, false, null);
    }

    /** Horizontal split whose first pane collapses to a left rail. */
    public static UIElement horizontal(UIElement side, UIElement main, float percent, float minPercent,
                                       boolean startCollapsed, Consumer<Float> onResize) {
        HSplit split = new HSplit();
        wireFirst(split, side, main, percent, minPercent, true, startCollapsed, onResize);
        return split;
    }

    /** Vertical split (top/bottom) whose first pane collapses to a top rail. */
    public static UIElement vertical(UIElement top, UIElement bottom, float percent, float minPercent) {
        return vertical(top, bottom, percent, minPercent, false, null);
    }

    /** Vertical split (top/bottom) whose first pane collapses to a top rail. */
    public static UIElement vertical(UIElement top, UIElement bottom, float percent, float minPercent,
                                     boolean startCollapsed, Consumer<Float> onResize) {
        VSplit split = new VSplit();
        wireFirst(split, top, bottom, percent, minPercent, false, startCollapsed, onResize);
        return split;
    }

    /**
     * Vertical split where the <em>second</em> (bottom) pane collapses to a bottom rail;
     * {@code percent} is the bottom pane's share of the height.
     *
     * <p>{@link #fitFirstTo} grows the top pane to fit {@code body}'s content.
     */
    public static UIElement verticalCollapseSecond(UIElement top, UIElement bottom, float percent,
                                                   boolean startCollapsed, Consumer<Float> onResize) {
        VSplitSecond split = new VSplitSecond();
        wireSecond(split, top, bottom, percent, startCollapsed, onResize);
        return split;
    }

    /** Grow a {@link #verticalCollapseSecond} split's top pane to fit {@code body}'s content. */
    public static void fitFirstTo(UIElement split, UIElement body) {
        if (split instanceof VSplitSecond v) v.fitBody = body;
    }

    /**
     * Dockable vertical split: the dock is the second pane below a draggable divider kept
     * within {@code [10%, 98%]}. The dock height and collapsed state are kept in {@link Prefs};
     * dragging the dock well below {@code DOCK_MIN} (see {@link #DOCK_COLLAPSE_MARGIN})
     * collapses it to its header.
     */
    public static UIElement verticalDock(UIElement main, PendingDock dock, Runnable onCommit) {
        DockSplit split = new DockSplit(dock, onCommit);
        split.setMinPercentage(10f);
        split.setMaxPercentage(98f);
        split.first(main);
        split.second(dock);
        main.layout(l -> l.flex(1f));
        dock.layout(l -> l.flex(1f));
        // Don't let the shrinking pane stop at the other's content size
        split.first.setOverflowVisible(false);
        split.second.setOverflowVisible(false);
        // Restore the persisted collapsed state.
        split.collapsed = Prefs.pendingCollapsed;
        dock.setRowsCollapsed(Prefs.pendingCollapsed);
        return split;
    }

    private static void wireFirst(SplitView split, UIElement collapsible, UIElement other, float percent,
                                  float minPercent, boolean horizontal, boolean startCollapsed,
                                  Consumer<Float> onResize) {
        // Minimum is 0 so the divider can reach 0 when collapsed. Snapping to minPercent is done
        // in afterDrag instead.
        split.setMinPercentage(0f);
        split.first(collapsible);
        split.second(other);
        collapsible.layout(l -> l.flex(1f));
        other.layout(l -> l.flex(1f));

        UIElement rail = buildRail(horizontal);
        split.addChild(rail); // last child → paints over the panes

        // last holds the size restored on expand and starts at the initial percent.
        State state = new State(percent);
        Runnable expand = () -> {
            if (!state.collapsed) return;
            setCollapsed(split, horizontal, state, collapsible, rail, false);
            split.setPercentage(state.last);
            if (onResize != null) onResize.accept(split.getPercentage());
        };
        bind(split, state, rail, collapsible, expand);

        // The rail is created visible, so the collapsed start just keeps it shown. state.last
        // stays at percent for the first expand.
        if (startCollapsed) {
            state.collapsed = true;
            collapsible.setDisplay(false);
            padForRail(split, horizontal, true);
            split.setPercentage(0f);
        } else {
            rail.setDisplay(false);
            split.setPercentage(percent);
        }

        // Dragging below half the minimum collapses the pane, unless overlay mode is on.
        float collapseThreshold = minPercent * 0.5f;
        // For minPercent=20, a drag ending at 8 collapses the pane and one ending at 15 snaps back
        // to 20. With overlay on, small values fall through to the snap.
        Runnable afterDrag = () -> {
            float cur = split.getPercentage();
            if (cur <= collapseThreshold && !Settings.splitOverlay()) {
                setCollapsed(split, horizontal, state, collapsible, rail, true);
                split.setPercentage(0f);
            } else if (cur < minPercent) {
                // Snap back up to the minimum
                setCollapsed(split, horizontal, state, collapsible, rail, false);
                split.setPercentage(minPercent);
            } else {
                // state.last is updated only for a drag ending at or above the minimum. Collapsing
                // or snapping keeps the size expand restores.
                state.last = cur;
                setCollapsed(split, horizontal, state, collapsible, rail, false);
            }
        };
        setAfterDrag(split, afterDrag);

        split.addEventListener("dragEnd", event -> {
            // Manhattan distance under CLICK_SLOP (4px) on a collapsed rail counts as a click, not
            // a drag.
            float dist = Math.abs(event.x - event.dragStartX) + Math.abs(event.y - event.dragStartY);
            if (state.collapsed && dist < CLICK_SLOP) {
                setCollapsed(split, horizontal, state, collapsible, rail, false);
                split.setPercentage(state.last);
            }
            // Reports after every drag end, including 0 when the pane collapsed.
            if (onResize != null) onResize.accept(split.getPercentage());
        });
    }

    /** Wires the "second collapses to a bottom rail" variant (see {@link #verticalCollapseSecond}). */
    private static void wireSecond(VSplitSecond split, UIElement top, UIElement collapsible, float percent,
                                   boolean startCollapsed, Consumer<Float> onResize) {
        split.setMinPercentage(0f);
        split.setMaxPercentage(100f); // allow collapsing the top pane down to the rail
        split.first(top);
        split.second(collapsible);
        top.layout(l -> l.flex(1f));
        collapsible.layout(l -> l.flex(1f));
        // Don't let either pane stop shrinking at its content size
        split.first.setOverflowVisible(false);
        split.second.setOverflowVisible(false);

        UIElement rail = buildBottomRail();
        UIElement topRail = buildRail(false);
        split.addChild(rail); // last child → paints over the panel's bottom edge
        split.addChild(topRail); // shown when the top pane is hidden
        topRail.setDisplay(false);

        split.state = new State(percent);
        split.rail = rail;
        split.topRail = topRail;
        split.collapsible = collapsible;
        split.top = top;
        split.overlay = Settings.splitOverlay();

        if (split.overlay) {
            // Float the panel over the top pane with a raised zIndex, anchored to the bottom;
            // its height is set in applyOverlay.
            split.second.layout(l -> {
                // Absolute position takes the panel out of the flex flow, so it overlaps the top
                // pane instead of pushing it.
                l.positionType(dev.vfyjxf.taffy.style.TaffyPosition.ABSOLUTE);
                l.left(0);
                l.bottom(0);
                l.widthPercent(100f);
            });
            split.second.getStyle().zIndex(FLOAT_Z);
        }

        if (startCollapsed) {
            split.state.collapsed = true;
            collapsible.setDisplay(false);
            split.first.layout(l -> l.paddingBottom(RAIL));
            split.setPercentage(100f);
        } else {
            rail.setDisplay(false);
            // percent is the bottom pane's share, so 30 puts the divider at 70. In overlay mode
            // the divider stays at 100 and the floating panel supplies the height.
            split.setPercentage(split.overlay ? 100f : 100f - percent);
        }
        if (split.overlay) split.applyOverlay();

        // No min-percentage: a pane hides only when dragged well past its minimum size.
        split.afterDrag = () -> {
            // Before the first layout the height is 0. Every percentage below divides by h, so the
            // drag is ignored until then.
            float h = split.getSizeHeight();
            if (h <= 0) return;
            // Pixel sizes come from the divider percentage, clamped to [0, 100] first. For h=400
            // at 75%: topPx=300, bottomPx=100.
            float topPx = h * Mth.clamp(split.getPercentage(), 0f, 100f) / 100f;
            float bottomPx = h - topPx;
            // Overlay mode: the panel floats with its own height, so nothing ever
            // closes — the drag only resizes it within [SECOND_MIN, max].
            if (split.overlay) {
                split.setSecondCollapsed(false);
                // In overlay mode the drag only sets the floating panel's share, clamped to
                // [SECOND_MIN, h - RAIL] pixels. The divider is then pinned back at 100%. For
                // h=400 and bottomPx=100 this stores 25%.
                split.state.last = Mth.clamp(bottomPx, SECOND_MIN, overlayMax(h)) / h * 100f;
                split.setPercentage(100f);
                split.applyOverlay();
                return;
            }
            // Strict thresholds: the panel collapses below 23px, and the top pane hides below
            // 145px. For h=400, a divider at 95% gives bottomPx=20, so the panel collapses. A
            // divider at 30% gives topPx=120, so the top pane hides.
            if (bottomPx < COLLAPSE_MARGIN - 2f) { // collapse the panel only on a strong drag down
                split.setFirstCollapsed(false);
                split.setSecondCollapsed(true);
                split.setPercentage(100f);
            } else if (topPx < FIRST_MIN - COLLAPSE_MARGIN) { // hide the top pane only well below its minimum
                split.setSecondCollapsed(false);
                split.setFirstCollapsed(true);
                split.setPercentage(0f);
            } else {
                split.setSecondCollapsed(false);
                split.setFirstCollapsed(false);
                // Between the collapse thresholds and the minimums the divider snaps back. For
                // h=400, bottomPx=40 is held at 352/400=88%, and topPx=160 is pushed to
                // 170/400=42.5%. Only a drag that ends inside both minimums updates state.last.
                if (bottomPx < SECOND_MIN) {
                    // Hold the panel at its minimum height.
                    split.setPercentage((h - SECOND_MIN) / h * 100f);
                } else if (topPx < FIRST_MIN) {
                    // Push the divider back down to the top pane's minimum height.
                    split.setPercentage(FIRST_MIN / h * 100f);
                } else {
                    split.state.last = 100f - split.getPercentage();
                }
            }
        };
        split.expand = () -> {
            // Does nothing unless one of the two panes is hidden.
            if (!split.state.collapsed && !split.firstCollapsed) return;
            split.setSecondCollapsed(false);
            split.setFirstCollapsed(false);
            split.setPercentage(split.overlay ? 100f : 100f - split.state.last);
            // Reports the bottom pane's share, while collapse reports 0.
            if (onResize != null) onResize.accept(split.state.last);
        };
        split.collapse = () -> { // collapse the bottom panel entirely
            if (split.state.collapsed) return;
            split.setFirstCollapsed(false);
            split.setSecondCollapsed(true);
            split.setPercentage(100f);
            if (onResize != null) onResize.accept(0f);
        };

        split.addEventListener("dragEnd", event -> {
            float dist = Math.abs(event.x - event.dragStartX) + Math.abs(event.y - event.dragStartY);
            // A click on a collapsed rail reopens both panes at the remembered size.
            if (dist < CLICK_SLOP && (split.state.collapsed || split.firstCollapsed)) {
                split.setSecondCollapsed(false);
                split.setFirstCollapsed(false);
                split.setPercentage(split.overlay ? 100f : 100f - split.state.last);
            }
            // Reported value is 0 while the panel is collapsed, else the remembered bottom share,
            // not the raw divider.
            if (onResize != null) onResize.accept(split.state.collapsed ? 0f : split.state.last);
        });
    }

    /** Full-width rail along the bottom edge for the second-collapses case. */
    private static UIElement buildBottomRail() {
        UIElement rail = new UIElement().addClass("dock-rail");
        rail.layout(l -> {
            l.positionType(dev.vfyjxf.taffy.style.TaffyPosition.ABSOLUTE);
            l.left(0);
            l.bottom(0);
            l.widthPercent(100f);
            l.height(RAIL);
            l.alignItems(AlignItems.CENTER);
            l.justifyContent(AlignContent.CENTER);
        });
        TextElement grip = new Label().setText("⋯");
        grip.addClass("dock-rail-grip");
        grip.textStyle(s -> s.adaptiveWidth(true));
        rail.addChild(grip);
        return rail;
    }

    /** Store the collapse state and callbacks on the split subclass. */
    private static void bind(SplitView split, State state, UIElement rail, UIElement collapsible,
                             Runnable expand) {
        if (split instanceof HSplit h) { h.state = state; h.rail = rail; h.collapsible = collapsible; h.expand = expand; }
        else if (split instanceof VSplit v) { v.state = state; v.rail = rail; v.collapsible = collapsible; v.expand = expand; }
    }

    /** Expand the nearest collapsible ancestor split holding {@code pane} (e.g. when its tab is selected); no-op if already shown. */
    public static void reveal(UIElement pane) {
        // Walks up from the pane and stops at the first HSplit or VSplit whose collapsible is the
        // pane or contains it. Splits not yet wired have no expand and are passed over.
        for (UIElement p = pane.getParent(); p != null; p = p.getParent()) {
            if (p instanceof HSplit h && h.expand != null && (h.collapsible == pane || h.collapsible.isAncestorOf(pane))) { h.expand.run(); return; }
            if (p instanceof VSplit v && v.expand != null && (v.collapsible == pane || v.collapsible.isAncestorOf(pane))) { v.expand.run(); return; }
        }
    }

    /** Flip the nearest collapse-second ancestor split holding {@code pane} open/closed. */
    public static void toggle(UIElement pane) {
        for (UIElement p = pane.getParent(); p != null; p = p.getParent()) {
            // Only collapse-second splits are toggled; the first matching ancestor wins.
            if (p instanceof VSplitSecond v && v.expand != null && (v.collapsible == pane || v.collapsible.isAncestorOf(pane))) {
                if (v.state.collapsed) v.expand.run(); else v.collapse.run();
                return;
            }
        }
    }

    /** Natural content height of {@code body}: lowest displayed child bottom plus its bottom padding/border. */
    private static float contentHeight(UIElement body) {
        float bottom = 0f;
        for (UIElement c : body.getChildren()) {
            if (!c.isDisplayed()) continue;
            // Child positions are relative to body, so the lowest bottom edge is the content
            // height. Hidden children are skipped, and an empty body yields only its bottom
            // padding and border.
            bottom = Math.max(bottom, c.getTaffyLayout().location().y + c.getSizeHeight());
        }
        dev.vfyjxf.taffy.tree.Layout l = body.getTaffyLayout();
        return bottom + l.padding().bottom + l.border().bottom;
    }

    private static void setAfterDrag(SplitView split, Runnable afterDrag) {
        if (split instanceof HSplit h) h.afterDrag = afterDrag;
        else if (split instanceof VSplit v) v.afterDrag = afterDrag;
    }

    private static void setCollapsed(SplitView split, boolean horizontal, State s, UIElement collapsible,
                                     UIElement rail, boolean collapsed) {
        // The early return keeps a repeated call from toggling the rail and padding twice.
        if (s.collapsed == collapsed) return;
        s.collapsed = collapsed;
        collapsible.setDisplay(!collapsed);
        rail.setDisplay(collapsed);
        padForRail(split, horizontal, collapsed);
    }

    /** Pad the second pane so its content clears the rail while collapsed. */
    private static void padForRail(SplitView split, boolean horizontal, boolean collapsed) {
        // The rail is absolute at the pane's top-left corner. The padding keeps the second pane's
        // content out from under it.
        split.second.layout(l -> {
            if (horizontal) l.paddingLeft(collapsed ? RAIL : 0);
            else l.paddingTop(collapsed ? RAIL : 0);
        });
    }

    private static void requestCursor(SplitView split, boolean hovering, StudioCursor.Shape shape) {
        // The cursor is only asked for while this split or one of its children is hovered.
        if (hovering && split.isSelfOrChildHover()) StudioCursor.want(shape);
    }

    private static UIElement buildRail(boolean horizontal) {
        UIElement rail = new UIElement().addClass("dock-rail");
        rail.layout(l -> {
            l.positionType(dev.vfyjxf.taffy.style.TaffyPosition.ABSOLUTE);
            l.left(0);
            l.top(0);
            if (horizontal) {
                l.width(RAIL);
                l.heightPercent(100f);
            } else {
                l.widthPercent(100f);
                l.height(RAIL);
            }
            l.alignItems(AlignItems.CENTER);
            l.justifyContent(AlignContent.CENTER);
        });
        TextElement grip = new Label().setText(horizontal ? "⋮" : "⋯");
        grip.addClass("dock-rail-grip");
        grip.textStyle(s -> s.adaptiveWidth(true));
        rail.addChild(grip);
        return rail;
    }

    private static final class State {
        boolean collapsed;
        float last;

        State(float last) {
            this.last = last;
        }
    }

    /** Horizontal split that runs {@code afterDrag} after each drag update. */
    private static final class HSplit extends SplitView.Horizontal {
        State state;
        UIElement rail;
        UIElement collapsible;
        Runnable afterDrag;
        Runnable expand;

        protected boolean isHoverDragging(float mouseX, float mouseY) {
            // While collapsed, the whole rail strip is the grab area. Otherwise an 8px band
            // centred on the divider is.
            if (state != null && state.collapsed) {
                return isMouseOver(getPositionX(), getPositionY(), RAIL, getSizeHeight(), mouseX, mouseY);
            }
            float edge = getPositionX() + first.getSizeWidth();
            return isMouseOver(edge - DIVIDER, getPositionY(), DIVIDER * 2, getSizeHeight(), mouseX, mouseY);
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            ModularUI mui = getModularUI();
            requestCursor(this, isHoverDragging(mui.getLastMouseX(), mui.getLastMouseY()), StudioCursor.Shape.RESIZE_H);
        }

        @Override
        protected void onDragSourceUpdate(UIEvent event) {
            super.onDragSourceUpdate(event);
            // Runs only when this split itself is the drag target.
            if (event.target == this && afterDrag != null) afterDrag.run();
        }
    }

    private static final class VSplit extends SplitView.Vertical {
        State state;
        UIElement rail;
        UIElement collapsible;
        Runnable afterDrag;
        Runnable expand;

        protected boolean isHoverDragging(float mouseX, float mouseY) {
            if (state != null && state.collapsed) {
                return isMouseOver(getPositionX(), getPositionY(), getSizeWidth(), RAIL, mouseX, mouseY);
            }
            float edge = getPositionY() + first.getSizeHeight();
            return isMouseOver(getPositionX(), edge - DIVIDER, getSizeWidth(), DIVIDER * 2, mouseX, mouseY);
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            ModularUI mui = getModularUI();
            requestCursor(this, isHoverDragging(mui.getLastMouseX(), mui.getLastMouseY()), StudioCursor.Shape.RESIZE_V);
        }

        @Override
        protected void onDragSourceUpdate(UIEvent event) {
            super.onDragSourceUpdate(event);
            if (event.target == this && afterDrag != null) afterDrag.run();
        }
    }

    /** Vertical split whose <em>second</em> pane collapses to a bottom rail (see {@link #verticalCollapseSecond}). */
    private static final class VSplitSecond extends SplitView.Vertical {
        State state;        // second-collapse state (+ remembered bottom size via last)
        UIElement rail;     // shown when the bottom panel is collapsed
        UIElement collapsible; // the bottom panel (second)
        UIElement top;      // the top pane
        UIElement topRail;  // shown when the top pane is hidden (second maximised)
        UIElement fitBody;  // the element whose natural content height drives top-size auto-fit
        Runnable afterDrag;
        Runnable expand;
        Runnable collapse;
        boolean firstCollapsed;
        boolean overlay;
        /** Percent currently applied to {@code second} — change-guard so we only
         *  re-layout when the clamped height actually moves. */
        float overlayApplied = -1f;

        protected boolean isHoverDragging(float mouseX, float mouseY) {
            if (state != null && state.collapsed) {
                return isMouseOver(getPositionX(), getPositionY() + getSizeHeight() - RAIL,
                        getSizeWidth(), RAIL, mouseX, mouseY);
            }
            if (firstCollapsed) {
                return isMouseOver(getPositionX(), getPositionY(), getSizeWidth(), RAIL, mouseX, mouseY);
            }
            // Docked: the seam is the bottom edge of the top pane. Floating: the seam is the
            // top edge of the floating panel, measured up from the split's bottom.
            float edge = overlay
                    ? getPositionY() + getSizeHeight() - second.getSizeHeight()
                    : getPositionY() + first.getSizeHeight();
            // Grab band is 8px tall, centred on the seam.
            return isMouseOver(getPositionX(), edge - DIVIDER, getSizeWidth(), DIVIDER * 2, mouseX, mouseY);
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            ModularUI mui = getModularUI();
            requestCursor(this, isHoverDragging(mui.getLastMouseX(), mui.getLastMouseY()), StudioCursor.Shape.RESIZE_V);
            // Re-sized every frame so the floating panel follows changes in the split's height.
            // The change-guard keeps this cheap.
            if (overlay) applyOverlay();
            growToFitFirst();
        }

        @Override
        protected void onDragSourceUpdate(UIEvent event) {
            super.onDragSourceUpdate(event);
            // Runs only when this split itself is the drag target.
            if (event.target != this) return;
            if (afterDrag != null) afterDrag.run();
            // Keep the top pane tall enough for its content after the drag.
            growToFitFirst();
        }

        /** Size the floating panel: while shown, fix {@code second}'s height to the remembered
         *  fraction (clamped to the split); when collapsed, zero. Skips when the height
         *  hasn't changed. */
        void applyOverlay() {
            // For h=300 and a remembered 98%, overlayMax is 291, so want is 97%. A collapsed panel
            // is sized to 0%.
            float h = getSizeHeight();
            // Clamp so the panel never runs off the top of the split.
            float want = state.collapsed ? 0f
                    : h > 0 ? Math.min(state.last, overlayMax(h) / h * 100f) : state.last;
            // overlayApplied starts at -1 so the first call always applies. Later calls re-layout
            // only when the share moves by 0.01 or more.
            if (Math.abs(overlayApplied - want) < 0.01f) return;
            overlayApplied = want;
            second.layout(l -> l.heightPercent(want));
        }

        /** Grow the top pane to fit {@code fitBody}'s content, leaving at least
         *  {@code SECOND_MIN} for the bottom panel. Only grows, never shrinks. */
        private void growToFitFirst() {
            // No auto-fit while either pane is collapsed or the panel floats, since the divider
            // then sits at 0 or 100 on purpose.
            if (fitBody == null || state == null || state.collapsed || firstCollapsed || overlay) return;
            float h = getSizeHeight();
            if (h <= 0) return;
            // Chrome is whatever the top pane holds besides fitBody, e.g. headers. It never goes
            // negative.
            float chrome = Math.max(0f, first.getSizeHeight() - fitBody.getSizeHeight());
            // Fit height is capped so the bottom panel keeps SECOND_MIN. For h=500, content 300
            // and chrome 20 gives want=320. Content 480 would be capped at 452.
            float want = Math.min(contentHeight(fitBody) + chrome, h - SECOND_MIN);
            float firstPx = h * Mth.clamp(getPercentage(), 0f, 100f) / 100f;
            // The top pane only grows, and only by 1px or more, so rounding can't make it jitter.
            // For h=500 with a 250px top pane and want=320, the divider moves to 64%.
            if (want - firstPx >= 1f) setPercentage(want / h * 100f);
        }

        void setSecondCollapsed(boolean collapsed) {
            if (state.collapsed == collapsed) return;
            state.collapsed = collapsed;
            collapsible.setDisplay(!collapsed);
            rail.setDisplay(collapsed);
            // Reserve the rail strip at the bottom so the last real row clears it.
            first.layout(l -> l.paddingBottom(collapsed ? RAIL : 0));
            if (overlay) applyOverlay(); // panel visibility changed → retune the float
        }

        /** Hide or show the top pane, swapping in the top rail. */
        void setFirstCollapsed(boolean value) {
            if (firstCollapsed == value) return;
            firstCollapsed = value;
            top.setDisplay(!value);
            topRail.setDisplay(value);
            second.layout(l -> l.paddingTop(value ? RAIL : 0));
        }
    }

    /** Dock split that keeps its height and collapsed state in {@link Prefs}. */
    private static final class DockSplit extends SplitView.Vertical {

        private final PendingDock dock;
        private final Runnable onCommit;
        boolean collapsed;
        /**
         * Set by each drag update and cleared on dragEnd. It stops the per-frame restore from
         * overriding the drag.
         */
        private boolean dragging;

        DockSplit(PendingDock dock, Runnable onCommit) {
            this.dock = dock;
            this.onCommit = onCommit;
            // End of drag: clear the flag and notify.
            addEventListener("dragEnd", event -> {
                dragging = false;
                if (onCommit != null) onCommit.run();
            });
        }

        protected boolean isHoverDragging(float mouseX, float mouseY) {
            float edge = getPositionY() + first.getSizeHeight();
            return isMouseOver(getPositionX(), edge - DIVIDER, getSizeWidth(), DIVIDER * 2, mouseX, mouseY);
        }

        @Override
        protected void onDragSourceUpdate(UIEvent event) {
            super.onDragSourceUpdate(event);
            // Runs only when this split itself is the drag target.
            if (event.target != this) return;
            dragging = true;
            float h = getSizeHeight();
            // The 8px guard keeps the percentage maths away from a zero or near-zero height before
            // layout.
            if (h <= DIVIDER * 2) return;
            // Dock height in pixels, the part below the divider: for h=600 at 80% it is 120.
            float dockH = h * (1f - Mth.clamp(getPercentage(), 0f, 100f) / 100f);
            if (collapsed) {
                // Expand only once dragged past MIN; snap back to the header while held below it.
                if (dockH >= DOCK_MIN) {
                    // While collapsed, a drag reopens the dock only once it reaches DOCK_MIN
                    // (60px). Anything shorter re-pins the divider so only the 24px header shows,
                    // e.g. 576/600=96%.
                    setDockCollapsed(false);
                    Prefs.pendingHeight = Math.round(clampDock(dockH, h));
                } else {
                    setPercentage((h - DOCK_HEADER) / h * 100f);
                }
            } else if (dockH < DOCK_MIN - DOCK_COLLAPSE_MARGIN && !Settings.splitOverlay()) { // only well below the floor; never in overlay mode
                // Collapse needs the dock dragged under 35px, well below the 60px floor. In
                // overlay mode it never collapses.
                setDockCollapsed(true);
                setPercentage((h - DOCK_HEADER) / h * 100f);
            } else {
                float target = clampDock(dockH, h);
                Prefs.pendingHeight = Math.round(target);
                // The clamped height is persisted on every update. The divider moves only when the
                // clamp changed it.
                if (target != dockH) setPercentage((h - target) / h * 100f); // follow the clamp during the drag
            }
        }

        @Override
        public void drawBackgroundAdditional(IGUIContext context) {
            // Outside a drag, the divider is recomputed every frame from the stored pixel height.
            // A resized split therefore keeps the dock's height in pixels. During a drag this is
            // skipped so it doesn't fight the pointer.
            if (!dragging) {
                float h = getSizeHeight();
                if (h > DIVIDER * 2) {
                    float target = collapsed ? DOCK_HEADER : clampDock(Prefs.pendingHeight, h);
                    // For h=600 and a stored height of 150, want is 75%. The header-only dock
                    // gives 96%. Both are clamped to the 10–98% range set in verticalDock.
                    float want = Mth.clamp((h - target) / h * 100f, getMinPercentage(), getMaxPercentage());
                    if (Math.abs(getPercentage() - want) > 0.01f) setPercentage(want);
                }
            }
            ModularUI mui = getModularUI();
            requestCursor(this, isHoverDragging(mui.getLastMouseX(), mui.getLastMouseY()), StudioCursor.Shape.RESIZE_V);
        }

        private static float clampDock(float dockH, float h) {
            // Upper bound is min(DOCK_MAX, h - MAIN_MIN), and it never drops under DOCK_MIN. For
            // h=400 the dock is clamped to [60, 140]. For h=300 the range collapses to exactly 60.
            return Mth.clamp(dockH, DOCK_MIN, Math.max(DOCK_MIN, Math.min(DOCK_MAX, h - MAIN_MIN)));
        }

        private void setDockCollapsed(boolean value) {
            // Keeps the in-memory flag, the dock rows and Prefs in step, so the collapsed state
            // survives a rebuild through verticalDock.
            if (collapsed == value) return;
            collapsed = value;
            dock.setRowsCollapsed(value);
            Prefs.pendingCollapsed = value;
        }
    }

    private CollapsibleSplit() {}
}
