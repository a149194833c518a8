// Stand-in for Minecraft's tooltip image data.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
