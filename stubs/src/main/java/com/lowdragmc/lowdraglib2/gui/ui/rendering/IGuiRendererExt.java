// Stand-in for LDLib2's additions to the game's GUI renderer: a swappable render state, a target override and sub-renderers.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.utils.Scope;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jetbrains.annotations.Nullable;

public interface IGuiRendererExt {
    /** The target GUI renderers draw into while an override is open, or null for the game window. */
    RenderTarget[] TARGET = new RenderTarget[1];

    void ldlib2$setRenderState(GuiRenderState state);

    /** Draws into {@code target} until the returned scope closes. */
    static Scope ldlib2$targetOverride(@Nullable RenderTarget target) {
        RenderTarget previous = TARGET[0];
        TARGET[0] = target;
        return () -> TARGET[0] = previous;
    }

    static GuiRenderer ldlib2$createSubRenderer(GuiRenderState state) {
        return new GuiRenderer(state);
    }
}
