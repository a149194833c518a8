// Stand-in for the game's GUI draw element: something submitted to be drawn in the GUI pass.
package net.minecraft.client.gui.render.state;

public interface GuiElementRenderState {
}
