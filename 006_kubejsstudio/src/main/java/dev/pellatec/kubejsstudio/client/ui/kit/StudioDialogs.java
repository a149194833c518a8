package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.kubejsstudio.client.ui.theme.Palette;

import org.joml.Vector4f;

/**
 * Shared dark styling for modal {@code Dialog}s: panel with hairline frame, dark
 * titlebar, accent title, divider above the button bar, and a dimmed backdrop.
 *
 * <p>{@code dialog.overlay} is the bordered panel; {@code dialog.titleBar},
 * {@code dialog.contentContainer} and {@code dialog.buttonContainer} are its bands.
 */
public final class StudioDialogs {

    /** Darken the backdrop scrim. */
    public static void darkenBackground(Dialog dialog) {
        dialog.style(s -> s.backgroundTexture(new ColorRectTexture(0xB3000000)));
    }

    /** Padded panel with a hairline frame, dark titlebar, accent title and a hairline
     *  divider above the button bar. */
    public static void style(Dialog dialog) {
        Palette p = Palette.current();

        dialog.style(s -> s.zIndex(300));

        dialog.overlay.style(s -> s.backgroundTexture(SDFRectTexture.of(p.panelBg())
                .setRadius(3).setStroke(1f).setBorderColor(p.edge())));
        dialog.overlay.layout(l -> l.paddingAll(1f));

        dialog.titleBar.style(s -> s.backgroundTexture(SDFRectTexture.of(p.insetBg())
                .setRadius(new Vector4f(0, 0, 4, 4))));
        dialog.titleBar.layout(l -> l.paddingAll(6f));

        for (UIElement c : dialog.titleBar.getChildren()) {
            if (c instanceof Label l) l.textStyle(ts -> ts.textColor(p.accent()));
        }

        dialog.contentContainer.style(s -> s.backgroundTexture(IGuiTexture.EMPTY));
        dialog.contentContainer.layout(l -> l.paddingAll(6f));

        dialog.buttonContainer.style(s -> s.backgroundTexture(IGuiTexture.EMPTY));
        dialog.buttonContainer.layout(l -> l.paddingAll(6f));

        UIElement divider = new UIElement()
                .layout(l -> { l.widthPercent(100f); l.height(1f); })
                .style(s -> s.backgroundTexture(new ColorRectTexture(p.edge())));
        dialog.overlay.addChildAt(divider, dialog.overlay.getChildren().indexOf(dialog.buttonContainer));
    }

    private StudioDialogs() {}
}
