// Stand-in for the game's toast: a popup notice in the screen corner.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
}
