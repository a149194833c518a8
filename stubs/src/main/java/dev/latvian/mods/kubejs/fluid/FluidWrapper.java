// Stand-in for KubeJS's `Fluid` script binding (FluidWrapper); callers only reach the class by name.
package dev.latvian.mods.kubejs.fluid;

public final class FluidWrapper {
    private FluidWrapper() {
    }
}
