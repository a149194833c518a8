// Stand-in for NeoForge's fluid resource: a fluid with its component changes, without an amount.
package net.neoforged.neoforge.transfer.fluid;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.resource.Resource;

/**
 * Offers no getter for its fluid here, whereas NeoForge's FluidResource has getFluid.
 */
public final class FluidResource implements Resource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY, DataComponentPatch.EMPTY);

    private final Fluid fluid;
    private final DataComponentPatch components;

    private FluidResource(Fluid fluid, DataComponentPatch components) {
        this.fluid = fluid;
        this.components = components;
    }

    public static FluidResource of(Fluid fluid) {
        return fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid, DataComponentPatch.EMPTY);
    }

    /** The stack's fluid and a copy of its component changes. */
    public static FluidResource of(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new FluidResource(stack.getFluid(), stack.getComponentsPatch());
    }

    @Override
    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isComponentsPatchEmpty() {
        return components.entries().isEmpty();
    }

    public FluidStack toStack(int amount) {
        return isEmpty() || amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount, components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidResource other && fluid == other.fluid && components.equals(other.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fluid, components);
    }

    @Override
    public String toString() {
        return fluid + (isComponentsPatchEmpty() ? "" : String.valueOf(components));
    }
}
