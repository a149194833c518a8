/*
 * Puts a 12-pixel edit button on an EMI recipe page, and clicking it passes the given recipe id to
 * StudioRecipeEdit.open. Creative mode is checked again on every bounds and draw call, so the
 * button shows up or vanishes as the game mode changes.
 */
package dev.pellatec.kubejsstudio.compat.emi;

import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.ButtonWidget;
import dev.pellatec.kubejsstudio.compat.StudioRecipeEdit;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.resources.Identifier;

/**
 * The "edit this recipe" button on an EMI recipe page.
 */
public final class EmiEditButton extends ButtonWidget {

    public static final int SIZE = 12;

    public EmiEditButton(Identifier recipeId, int x, int y) {
        // The icon is cut from the shared texture at u 0, v 16. The active supplier always returns
        // true, so only the overrides below hide it outside creative.
        super(x, y, SIZE, SIZE, 0, 16, StudioRecipeEdit.ICON,
            () -> true,
            (mouseX, mouseY, button) -> StudioRecipeEdit.open(recipeId));
    }

    /** Outside creative the button has empty bounds, so it can't be hovered or clicked. */
    @Override
    public Bounds getBounds() {
        return StudioRecipeEdit.creative() ? super.getBounds() : Bounds.EMPTY;
    }

    @Override
    public void m_88315_(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        // Outside creative, skipping the super call draws nothing, which matches the empty bounds.
        if (StudioRecipeEdit.creative()) super.m_88315_(draw, mouseX, mouseY, delta);
    }

    @Override
    public List<ClientTooltipComponent> getTooltip(int mouseX, int mouseY) {
        return List.of(ClientTooltipComponent.m_169948_(StudioRecipeEdit.TOOLTIP.m_7532_()));
    }
}
