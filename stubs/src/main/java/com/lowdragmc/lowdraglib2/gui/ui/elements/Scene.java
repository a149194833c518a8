// Stand-in for LDLib2's scene element: a world shown through a scene renderer, drawn each frame of its UI.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.client.scene.ISceneBlockRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.SceneLighting;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Scene extends UIElement {
    @Nullable
    private WorldSceneRenderer renderer;

    public Scene createScene(Level world) {
        return createScene(world, false, null);
    }

    /** A scene over {@code world}, drawn through a framebuffer of {@code fboSize} (null: the element's size) when {@code useFbo}. */
    public Scene createScene(Level world, boolean useFbo, @Nullable int[] fboSize) {
        this.renderer = new WorldSceneRenderer(world);
        return this;
    }

    public Scene setRenderedCore(Collection<BlockPos> blocks) {
        return setRenderedCore(blocks, null);
    }

    public Scene setRenderedCore(Collection<BlockPos> blocks, @Nullable ISceneBlockRenderHook hook) {
        if (renderer != null) {
            renderer.setRenderedCore(blocks, hook);
        }
        return this;
    }

    public Scene useCacheBuffer() {
        return this;
    }

    /** Compiles the blocks on the render thread instead of in the background. */
    public Scene syncCompile() {
        return this;
    }

    /** Asks for the cached blocks to be compiled again. */
    public Scene needCompileCache() {
        return this;
    }

    @Nullable
    public WorldSceneRenderer getRenderer() {
        return renderer;
    }

    public Scene setCameraYawAndPitch(float yaw, float pitch) {
        if (renderer != null) {
            renderer.setCameraYawAndPitch(yaw, pitch);
        }
        return this;
    }

    public Scene setLighting(SceneLighting lighting) {
        if (renderer != null) {
            renderer.setLighting(lighting);
        }
        return this;
    }

    @Override
    protected void onAdded() {
        ModularUI ui = getModularUI();
        if (ui != null) {
            ui.addFrameCallback(nanos -> draw());
        }
    }

    private void draw() {
        if (renderer != null && getModularUI() != null) {
            var mc = Minecraft.getInstance();
            double scale = mc.getWindow().getGuiScale();
            renderer.render(mc.gameRenderer.mainRenderTarget(), (int) (getSizeWidth() * scale), (int) (getSizeHeight() * scale));
        }
    }
}
