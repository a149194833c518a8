// Stand-in for KubeJS's `Fluid` script binding (FluidWrapper): makes fluid stacks from ids.
package dev.latvian.mods.kubejs.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FluidWrapper {
    private FluidWrapper() {
    }

    public static FluidStack of(String id, int amount) {
        return new FluidStack(BuiltInRegistries.FLUID.getValue(Identifier.parse(id)), amount);
    }
}
