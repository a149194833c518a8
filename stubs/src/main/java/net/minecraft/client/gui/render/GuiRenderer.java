// Stand-in for the game's GUI renderer: draws a GUI render state into its target; drawing does nothing.
package net.minecraft.client.gui.render;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGuiRendererExt;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiRenderer implements IGuiRendererExt, AutoCloseable {
    public GuiRenderer(GuiRenderState state) {
    }

    @Override
    public void ldlib2$setRenderState(GuiRenderState state) {
    }

    public void render() {
    }

    public void endFrame() {
    }

    @Override
    public void close() {
    }
}
