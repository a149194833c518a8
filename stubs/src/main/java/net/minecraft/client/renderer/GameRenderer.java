// Stand-in for the game's renderer: holds the main render target, the size of the window.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.api.GpuFormat;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(Window window) {
        this.mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM,
                GpuFormat.D32_FLOAT);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
