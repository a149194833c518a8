package com.lowdragmc.lowdraglib2.syncdata.utils;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/// Copies of stacks for later comparison.
///
/// One overload per stack type, since the copy needs the static type
/// of the stack at the call site.
public final class StackSnapshots {

    private StackSnapshots() {
    }

    /// @return a copy of `stack`; a non-empty copy gets an empty
    /// component patch applied.
    public static ItemStack of(ItemStack stack) {
        var copy = stack.copy();
        // Only a non-empty copy gets the empty patch applied; an empty stack is returned just as
        // copy() made it.
        if (!copy.isEmpty()) copy.applyComponents(DataComponentPatch.EMPTY);
        return copy;
    }

    /// @return a copy of `stack`; a non-empty copy gets an empty
    /// component patch applied.
    public static FluidStack of(FluidStack stack) {
        var copy = stack.copy();
        // The same rule as the ItemStack overload.
        if (!copy.isEmpty()) copy.applyComponents(DataComponentPatch.EMPTY);
        return copy;
    }
}
