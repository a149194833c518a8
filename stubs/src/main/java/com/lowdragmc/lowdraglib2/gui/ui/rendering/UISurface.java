// Stand-in for LDLib2's UI surface: a render target and its size in pixels and GUI units.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

public class UISurface {
    private final RenderTarget target;
    private final double guiScale;

    public UISurface(RenderTarget target, double guiScale) {
        this.target = target;
        this.guiScale = guiScale;
    }

    /** The game window's surface. */
    public static UISurface main() {
        var mc = Minecraft.getInstance();
        return new UISurface(mc.gameRenderer.mainRenderTarget(), mc.getWindow().getGuiScale());
    }

    /** The surface being drawn to: here always the game window's. */
    public static UISurface current() {
        return main();
    }

    public RenderTarget target() {
        return target;
    }

    public double guiScale() {
        return guiScale;
    }

    public int screenWidth() {
        return target.width;
    }

    public int screenHeight() {
        return target.height;
    }

    public int guiScaledWidth() {
        return (int) Math.ceil(target.width / guiScale);
    }

    public int guiScaledHeight() {
        return (int) Math.ceil(target.height / guiScale);
    }
}
