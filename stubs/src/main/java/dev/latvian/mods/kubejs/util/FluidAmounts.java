// Stand-in for KubeJS's `FluidAmounts` script binding (FluidAmounts); callers only reach the class by name.
package dev.latvian.mods.kubejs.util;

public final class FluidAmounts {
    private FluidAmounts() {
    }
}
