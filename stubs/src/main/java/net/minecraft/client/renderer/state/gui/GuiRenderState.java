// Stand-in for the game's GUI render state: what a frame's GUI draw calls collected (nothing is kept here).
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
