// Stand-in for Minecraft's container menu: an open inventory screen's server-side state.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    private final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }
}
