package dev.pellatec.embersquesting.client.inventory;

import com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolder;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

/**
 * The inventories a container screen's own UI draws: the boxes of its slot grids, which item
 * list overlays must leave free.
 */
public final class InventoryEntries {
    private InventoryEntries() {
    }

    /** The screen-space boxes of the slot grids of the screen's modular UI; none when it has no UI. */
    public static List<Rect2i> areas(AbstractContainerScreen<?> screen) {
        List<Rect2i> areas = new ArrayList<>();
        if (screen.getMenu() instanceof IModularUIHolder holder && holder.hasModularUI()) {
            collect(holder.getModularUI().getRoot(), areas);
        }
        return areas;
    }

    /** The parents of item slots make one box each; slots elsewhere stand alone. */
    private static void collect(UIElement element, List<Rect2i> areas) {
        if (!element.isDisplayed()) return;
        if (element.getChildren().stream().anyMatch(child -> child instanceof ItemSlot)) {
            areas.add(new Rect2i(Math.round(element.getPositionX()), Math.round(element.getPositionY()),
                    Math.round(element.getSizeWidth()), Math.round(element.getSizeHeight())));
            return;
        }
        for (UIElement child : element.getChildren()) {
            collect(child, areas);
        }
    }
}
