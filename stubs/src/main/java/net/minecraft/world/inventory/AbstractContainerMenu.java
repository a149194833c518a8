// Stand-in for Minecraft's container menu: an open inventory screen's server-side state.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu(int containerId) {
    }
}
