package dev.pellatec.kubejsstudio.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scroller;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.kit.FilterDropdown;
import dev.pellatec.kubejsstudio.client.ui.kit.FindBar;
import dev.pellatec.kubejsstudio.client.ui.kit.StudioCursor;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Hosts Studio UI trees in a themed {@link ModularUI} screen that renders
 * at its own GUI scale and routes Escape to the top-most open overlay.
 */
public final class StudioUi {

    /** True while {@link StudioScreen} renders inside its scale matrix. */
    private static boolean scaledPass = false;

    private StudioUi() {}

    /** Wraps {@code root} in the themed, event-wired screen. */
    public static Screen screen(UIElement root, String title) {
        return screen(root, title, null);
    }

    /**
     * As {@link #screen(UIElement, String)}, additionally running
     * {@code onClosed} when the screen is removed.
     */
    public static Screen screen(UIElement root, String title, Runnable onClosed) {
        // isStudioScreen() recognises Studio screens only by this class, so removing it breaks
        // that check.
        root.addClass("studio-root"); // marker read by isStudioScreen()
        // Map wheel coordinates into the scaled virtual viewport.
        root.addEventListener("mouseWheel", e -> {
            var s = scale();
            if (s != 1f) {
                e.x /= s;
                e.y /= s;
            }
        }, true);
        var mui = ModularUI.of(UI.of(root,
                new Stylesheet[] {StudioTheme.sheet()}));
        mui.setAllowDebugMode(false);
        mui.setDrawDrag(false);
        return new StudioScreen(mui, Component.literal(title), onClosed);
    }

    /**
     * Whether the current screen is a Studio screen, recognised by the
     * {@code studio-root} class on its modular UI root.
     */
    public static boolean isStudioScreen() {
        return Minecraft.getInstance().screen instanceof ModularUIScreen mui
                && mui.getModularUI().ui.rootElement.hasClass("studio-root");
    }

    private static final class StudioScreen extends ModularUIScreen {

        private final Runnable onClosed;
        /** Scale the current layout was last made at. */
        private float laidOutAt = 1f;

        StudioScreen(
                ModularUI modularUI,
                Component title,
                Runnable onClosed) {
            super(modularUI, title);
            this.onClosed = onClosed;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.key() == 256) { // Escape
                // Only the single top-most overlay is handled per press. Nested overlays need
                // further presses.
                UIElement overlay = topOverlay(getModularUI().ui.rootElement);
                if (overlay instanceof FindBar bar) {
                    bar.close();
                    return true;
                }
                if (overlay instanceof FilterDropdown dd) {
                    dd.onEscape();
                    return true;
                }
                if (overlay instanceof Menu<?, ?> menu) {
                    menu.close();
                    return true;
                }
                if (overlay != null && overlay.hasClass("__selector_dialog__")) {
                    // Blurring may already detach the dialog, so re-check its parent.
                    overlay.blur();
                    if (overlay.getParent() != null) {
                        overlay.getParent().removeChild(overlay);
                    }
                    return true;
                }
                // Any other overlay, such as a dialog or completion popup, gets the key directly.
                // Escape is still consumed, so the screen never closes while an overlay is open.
                if (overlay != null) {
                    ModularUIClientAccess.getWidget(getModularUI())
                            .keyPressed(event);
                    return true;
                }
            }
            return super.keyPressed(event);
        }

        /** (Re)layout into the scale-reduced virtual viewport. */
        @Override
        public void init() {
            super.init();
            // The base init lays out at true size. Resetting this makes a later scale change
            // trigger a relayout.
            laidOutAt = 1f; // base pass just laid out at true size
            var s = scale();
            if (s != 1f) {
                layoutScaled(s);
            }
        }

        private void layoutScaled(float s) {
            laidOutAt = s;
            // Lay the UI out in a viewport shrunk by the scale; rendering scales it back up.
            getModularUI().init(Mth.ceil(width / s), Mth.ceil(height / s));
        }

        @Override
        public void extractRenderState(
                GuiGraphicsExtractor graphics,
                int mouseX,
                int mouseY,
                float partialTick) {
            // The cursor request is made before rendering. StudioCursor.frame() after the render
            // then applies it.
            requestTextCursor(getModularUI().getLastHoveredElement());
            var s = scale();
            // Detects a scale change from prefs or the window without needing a resize event.
            if (s != laidOutAt) {
                layoutScaled(s); // scale changed since the last layout
            }
            graphics.pose().pushMatrix();
            graphics.pose().scale(s, s);
            // Widgets can query inScaledPass() only while the scaled super render runs, between
            // push and pop.
            scaledPass = true;
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            scaledPass = false;
            graphics.pose().popMatrix();
            StudioCursor.frame();
        }

        // Mouse positions are mapped into the scaled virtual viewport.
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return super.mouseClicked(scaled(event), doubleClick);
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return super.mouseReleased(scaled(event));
        }

        @Override
        public void mouseMoved(double x, double y) {
            var s = scale();
            super.mouseMoved(x / s, y / s);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
            var s = scale();
            // Drag deltas are scaled as well as positions, so dragged distances match the virtual
            // viewport.
            return super.mouseDragged(scaled(event), deltaX / s, deltaY / s);
        }

        private static MouseButtonEvent scaled(MouseButtonEvent event) {
            var s = scale();
            // Only the position changes; the button info is carried over unchanged.
            return new MouseButtonEvent(event.x() / s, event.y() / s, event.buttonInfo());
        }

        @Override
        public void removed() {
            super.removed();
            // Clears any cursor shape requested while this screen was open.
            StudioCursor.reset();
            if (onClosed != null) {
                onClosed.run();
            }
        }
    }

    private static void requestTextCursor(
            UIElement hovered) {
        // Walks from the hovered element up to the root, and the nearest matching ancestor wins.
        // If nothing matches, no cursor is requested this frame.
        for (var el = hovered; el != null; el = el.getParent()) {
            // Scrollers and buttons keep the default cursor, even inside text inputs.
            if (el instanceof Scroller
                    || el instanceof Button) {
                return;
            }
            if (el instanceof TextField || el instanceof TextArea) {
                StudioCursor.want(StudioCursor.Shape.TEXT);
                return;
            }
        }
    }

    /**
     * Top-most open overlay under {@code el}, searching children from last
     * to first: dialogs, menus, dropdowns, find bars and completion popups.
     */
    private static UIElement topOverlay(
            UIElement el) {
        var children = el.getChildren();
        // Later children draw on top, so they are searched first. A matching child is returned
        // before any of its own descendants are searched.
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement c = children.get(i);
            if (c instanceof Dialog
                    || c instanceof Menu
                    || c instanceof FilterDropdown
                    || c instanceof FindBar
                    || c.hasClass("completion-popup")
                    || c.hasClass("__selector_dialog__")) {
                return c;
            }
            UIElement inner = topOverlay(c);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    // --- GUI scale ---

    /** The virtual-viewport scale factor for the current prefs + window. */
    public static float scale() {
        return UiScale.factor(Settings.guiScaleMode,
                Settings.guiScaleFixed, Settings.guiScaleCustom,
                Minecraft.getInstance().getWindow().getGuiScale(),
                maxFixed());
    }

    /** Largest fixed Studio scale the window geometry supports. */
    public static int maxFixed() {
        var window = Minecraft.getInstance().getWindow();
        double mc = window.getGuiScale();
        // Works in physical pixels: scaled size times the game's GUI scale. For example, 960 × 2
        // gives 1920.
        return UiScale.maxFixed(
                Mth.floor(window.getGuiScaledWidth() * mc),
                Mth.floor(window.getGuiScaledHeight() * mc));
    }

    /** Largest custom Studio scale the window geometry supports. */
    public static float maxCustom() {
        return UiScale.maxCustom(
                Minecraft.getInstance().getWindow().getGuiScale(), maxFixed());
    }

    /** The virtual viewport dims (surfaces lay out against these). */
    public static int viewWidth() {
        // Rounded up the same way as the screen's scaled layout, so surfaces size against matching
        // dimensions.
        return Mth.ceil(
                Minecraft.getInstance().getWindow().getGuiScaledWidth()
                        / scale());
    }

    public static int viewHeight() {
        return Mth.ceil(
                Minecraft.getInstance().getWindow().getGuiScaledHeight()
                        / scale());
    }

    /** True while the screen renders inside the scale matrix. */
    public static boolean inScaledPass() {
        return scaledPass;
    }

    /** Re-inits the live screen at the new scale. */
    public static void relayout() {
        var mc = Minecraft.getInstance();
        // Deferred to a later main-thread task; the screen is looked up again then.
        mc.execute(() -> {
            if (mc.screen != null) {
                var current = mc.screen;
                // Floating elements are closed before the resize, so none carry over into the new
                // layout.
                if (current instanceof ModularUIScreen mui) closeFloating(mui.getModularUI().ui.rootElement);
                mc.screen.resize(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        });
    }

    /**
     * Closes menus, filter dropdowns and selector dialogs reachable under
     * {@code el}.
     */
    private static void closeFloating(UIElement el) {
        // Iterates over a copy because closing or removing children changes the live list.
        for (var child : List.copyOf(el.getChildren())) {
            if (child instanceof Menu<?, ?> menu) {
                menu.close();
            } else if (child instanceof FilterDropdown dd) {
                dd.close();
            } else if (child.hasClass("__selector_dialog__")) {
                child.blur();
                el.removeChild(child);
            } else {
                // Only recurses into non-floating children. A closed menu's or dropdown's own
                // descendants are not searched, and plain dialogs are left open.
                closeFloating(child);
            }
        }
    }
}
