package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelperClient;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The player's carried non-empty stacks as one grid, nine per row. Purely visual
 * (per-cell tooltip); the host can attach picking to each cell. It is the body of
 * {@link InventoryDialog}.
 */
public final class InventoryGrid extends UIElement {

    private static final int CELL = 18;
    private static final int COLS = 9;

    private final BiConsumer<ItemStack, UIElement> onCell;

    /** @param onCell optional per-cell hook (for picking) — null = display-only */
    public InventoryGrid(BiConsumer<ItemStack, UIElement> onCell) {
        this.onCell = onCell;
        layout(l -> { l.flexDirection(FlexDirection.COLUMN); l.flexShrink(0); l.gapAll(1); });
    }

    /** Non-empty carried stacks, in inventory order. */
    public static List<ItemStack> stacks() {
        // Minecraft.player is null with no world loaded, so this needs an in-game player.
        Inventory inv = Minecraft.getInstance().player.getInventory();
        List<ItemStack> out = new ArrayList<>();
        // Walks every slot the inventory reports, in slot order, and drops empty stacks.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Rebuilds the grid to hold {@code stacks}. */
    public void show(List<ItemStack> stacks) {
        // Clears old rows first so show() can be called again with a new list.
        clearAllChildren();
        UIElement row = null;
        for (int i = 0; i < stacks.size(); i++) {
            // Starts a new row every 9 stacks; for example, stack index 9 opens the second row.
            // Index 0 always creates a row, so row is never null below.
            if (i % COLS == 0) { row = new UIElement().layout(l -> { l.flexDirection(FlexDirection.ROW); l.gapAll(1); }); addChild(row); }
            row.addChild(cell(stacks.get(i)));
        }
    }

    private UIElement cell(ItemStack stack) {
        UIElement el = new UIElement().layout(l -> { l.width(CELL); l.height(CELL); l.flexShrink(0); l.paddingAll(1); }).addClass("inv-slot");
        // An 18-pixel cell with 1 pixel of padding on each side leaves a 16×16 icon.
        el.addChild(new UIElement().layout(l -> { l.width(CELL - 2); l.height(CELL - 2); })
                .style(s -> s.backgroundTexture(new ItemStackTexture(stack))));
        el.addEventListener("hoverTooltips",
                e -> e.hoverTooltips = new HoverTooltips(tooltipLines(stack), null, null, null, stack));
        // The hook runs after the tooltip listener is attached, so it receives a complete cell.
        if (onCell != null) onCell.accept(stack, el);
        return el;
    }

    /** DrawerHelperClient's client tooltip lines plus the stack's tooltip image, if any. */
    private static List<Object> tooltipLines(ItemStack stack) {
        // Copied into a new list so the tooltip image can be appended without changing the list
        // the helper returned.
        List<Object> lines = new ArrayList<>(DrawerHelperClient.getItemToolTip(stack));
        stack.getTooltipImage().ifPresent(lines::add);
        return lines;
    }
}
