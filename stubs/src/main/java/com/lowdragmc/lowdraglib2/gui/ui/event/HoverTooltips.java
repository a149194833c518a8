// Stand-in for LDLib2's hover tooltip payload: the lines an element shows when hovered, and an optional stack.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public record HoverTooltips(
        List<?> content,
        @Nullable Object tooltipComponent,
        @Nullable Object texture,
        @Nullable Object font,
        @Nullable ItemStack stack) {
    /** Tooltips of the given lines only. */
    public static HoverTooltips create(Object... lines) {
        return new HoverTooltips(List.of(lines), null, null, null, null);
    }
}
