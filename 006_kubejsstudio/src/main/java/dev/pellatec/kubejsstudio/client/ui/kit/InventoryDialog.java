/*
 * Builds and shows the player's inventory dialog in one static call, styled through StudioDialogs.
 * Its body comes from InventoryGrid.stacks(): a wrapped muted message when nothing is carried,
 * otherwise one grid of those stacks. Clicking outside or pressing Close dismisses it.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Read-only dialog showing the local player's inventory.
 */
public final class InventoryDialog {

    public static void show(UIElement host) {
        Dialog dialog = new Dialog();
        dialog.setTitle("Inventory");
        dialog.setClickOutsideClose(true);
        StudioDialogs.darkenBackground(dialog);
        StudioDialogs.style(dialog);
        // Fixed overlay width; a full nine-cell grid row takes 9×18 plus 8 one-pixel gaps, so 170
        // of it.
        dialog.overlay.layout(l -> l.width(196));

        List<ItemStack> stacks = InventoryGrid.stacks();
        if (stacks.isEmpty()) {
            TextElement empty = new Label().setText("You are not carrying anything.", false);
            empty.addClass("muted");
            empty.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            empty.layout(l -> l.widthPercent(100f));
            dialog.addContent(empty);
        } else {
            // A null cell hook keeps the grid display-only: each cell gets its hover tooltip but
            // no picking.
            InventoryGrid grid = new InventoryGrid(null);
            grid.show(stacks);
            dialog.addContent(grid);
        }
        dialog.addButton(new Button().setText("Close").setOnClick(e -> dialog.close()));
        dialog.show(host);
    }

    private InventoryDialog() {}
}
