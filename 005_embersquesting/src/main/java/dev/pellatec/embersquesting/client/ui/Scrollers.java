package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

/**
 * Scroll areas over the quest map: the wheel scrolls them and stops there, instead of also
 * reaching the map beneath, which would zoom.
 */
public final class Scrollers {
    private Scrollers() {
    }

    /** Keeps wheel events inside {@code scroller}. */
    public static <T extends UIElement> T contain(T scroller) {
        scroller.addEventListener("mouseWheel", event -> event.stopPropagation());
        return scroller;
    }

    /** Contains the nearest scroll area holding {@code element}, if any. */
    public static void containAncestor(UIElement element) {
        for (UIElement at = element.getParent(); at != null; at = at.getParent()) {
            if (at instanceof ScrollerView) {
                contain(at);
                return;
            }
        }
    }
}
