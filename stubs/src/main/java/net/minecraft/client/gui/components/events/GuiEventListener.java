// Stand-in for the game's GUI input listener: a widget or screen part that takes mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
