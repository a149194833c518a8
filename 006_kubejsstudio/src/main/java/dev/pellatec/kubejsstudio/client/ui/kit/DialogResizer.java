package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper;

import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.UiScale;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.function.Consumer;

import org.joml.Vector2f;

/**
 * Makes a {@link Dialog} resizable by its border.
 *
 * <p>{@link WindowDragHelper#setBorderResize} puts a resize handler on the overlay. A cursor probe
 * supplies the hover feedback the helper omits.
 *
 * <p>The overlay owns its size rather than the inner panel.
 */
public final class DialogResizer {
    private static final float BORDER = 2f;

    /**
     * @param minW minimum width
     * @param minH minimum height
     * @param defW first-open width
     * @param defH first-open height
     * @param savedW persisted width
     * @param savedH persisted height
     * @param onCommit receives {@code {widthScaled, heightScaled}}; fires only on a real change
     */
    public static void attach(Dialog dialog, int minW, int minH, int defW, int defH, int savedW,
        int savedH, Consumer<int[]> onCommit) {
        float scale = StudioUi.scale();
        float sw = StudioUi.viewWidth(), sh = StudioUi.viewHeight();
        // The saved size goes through UiScale.restore with the default, the minimum and 96% of
        // view width (94% of height for h).
        float w = UiScale.restore(savedW, defW, minW, sw * 0.96f, scale);
        float h = UiScale.restore(savedH, defH, minH, sh * 0.94f, scale);

        // Anchor the overlay's content to the top-left and size the overlay to the panel.
        // flex(1) on the panel fills whatever the overlay becomes.
        dialog.getLayout().justifyContent(AlignContent.FLEX_START);
        dialog.getLayout().alignItems(AlignItems.STRETCH);
        dialog.overlay.getLayout().width(w).height(h);
        dialog.contentContainer.getLayout().flex(1f);
        dialog.setClickOutsideClose(true);

        dialog.addEventListener("layoutChanged", e -> {
            UIElement parent = dialog.getParent();
            if (parent != null) {
                // Centres with the opening size in view space, converted to parent-local offsets.
                // For example, sw=800 and w=600 give x=100.
                Vector2f local = parent.worldToLocalLayoutOffset(new Vector2f((sw - w) / 2f, (sh - h) / 2f));
                dialog.overlay.getLayout().left(local.x).top(local.y);
            }
            // Centre only once: the listener removes itself.
            e.currentElement.removeEventListener("layoutChanged", e.currentListener);
        });

        // Minimum size is minW by minH and maximum is the whole view. No callbacks are used;
        // dragEnd below handles commits.
        WindowDragHelper.setBorderResize(dialog.overlay, dialog.overlay, BORDER, new Vector2f(minW, minH),
            new Vector2f(sw, sh), null, null, null);
        dialog.overlay.addChild(cursorProbe(dialog));

        // Seeded with the opening size, so a drag that ends where it began does not commit.
        int[] last = {Math.round(w), Math.round(h)};
        dialog.overlay.addEventListener("dragEnd", e -> {
            // Clamped to the minimum before comparing. The stored value uses the scale captured
            // when the dialog opened.
            int cw = Math.max(minW, Math.round(dialog.overlay.getSizeWidth()));
            int ch = Math.max(minH, Math.round(dialog.overlay.getSizeHeight()));
            if (cw == last[0] && ch == last[1]) return;
            last[0] = cw;
            last[1] = ch;
            onCommit.accept(new int[] {UiScale.store(cw, scale), UiScale.store(ch, scale)});
        });
    }

    /**
     * Sets the StudioCursor for the resize handle under the mouse: {@code setBorderResize} exposes
     * no hover callback. Hit-testing off so it does not steal clicks from the elements beneath it.
     */
    private static UIElement cursorProbe(Dialog dialog) {
        UIElement probe = new UIElement() {
            @Override
            public void drawBackgroundAdditional(IGUIContext ctx) {
                // Skips handle detection unless the mouse is over the overlay or its children.
                if (!dialog.overlay.isSelfOrChildHover()) return;
                ModularUI ui = getModularUI();
                WindowDragHelper.ResizeHandle h =
                    WindowDragHelper.detectResizeHandle(dialog.overlay, ui.getLastMouseX(), ui.getLastMouseY(),
                        BORDER);
                if (h != null) StudioCursor.want(StudioCursor.of(h));
            }
        };
        probe.setAllowHitTest(false);
        probe.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(0);
            l.top(0);
            l.widthPercent(100);
            l.heightPercent(100);
        });
        return probe;
    }

    private DialogResizer() {}
}
