// Stand-in for LDLib2's scene renderer: the blocks it shows, its camera and its drawing options. Blocks are not compiled here; a frame hands the camera to the after-submit hook and, with OIT, runs the OIT targets' passes on the GPU device.
package com.lowdragmc.lowdraglib2.client.scene;

import com.lowdragmc.lowdraglib2.gui.ui.data.SceneLighting;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class WorldSceneRenderer {
    private static final float DISTANCE = 10;

    private List<BlockPos> renderedCore = List.of();
    private final Vector3f lookAt = new Vector3f();
    private final Vector3f eyePos = new Vector3f(0, 0, DISTANCE);
    @Nullable
    private Consumer<SubmitContext> afterBuiltinSubmit;
    private boolean followImprovedTransparency = true;
    @Nullable
    private SceneOitTargets oitTargets;

    public WorldSceneRenderer(Level world) {
    }

    /** What the after-submit hook is handed: the camera the frame was drawn with. */
    public record SubmitContext(CameraRenderState cameraState) {
    }

    public void setRenderedCore(Collection<BlockPos> blocks, @Nullable ISceneBlockRenderHook hook) {
        this.renderedCore = List.copyOf(blocks);
        if (!renderedCore.isEmpty()) {
            // The camera looks at the middle of the blocks' box.
            var min = new Vector3f(Float.MAX_VALUE);
            var max = new Vector3f(-Float.MAX_VALUE);
            for (BlockPos pos : renderedCore) {
                min.min(new Vector3f(pos.getX(), pos.getY(), pos.getZ()));
                max.max(new Vector3f(pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1));
            }
            lookAt.set(min).add(max).mul(0.5f);
            setCameraYawAndPitch(0, 0);
        }
    }

    /** Puts the eye on a sphere around the look-at point: yaw about the y axis from +x, pitch up, in degrees. */
    public void setCameraYawAndPitch(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        eyePos.set((float) (Math.cos(p) * Math.cos(y)), (float) Math.sin(p), (float) (Math.cos(p) * Math.sin(y)))
                .mul(DISTANCE).add(lookAt);
    }

    public Vector3f getLookAt() {
        return lookAt;
    }

    public Vector3f getEyePos() {
        return eyePos;
    }

    public void setAfterBuiltinSubmit(@Nullable Consumer<SubmitContext> afterBuiltinSubmit) {
        this.afterBuiltinSubmit = afterBuiltinSubmit;
    }

    /** Whether blocks are still being compiled: never here, as nothing is compiled. */
    public boolean isCompiling() {
        return false;
    }

    public void setSyncCompileMaxBlocksPerFrame(int blocks) {
    }

    public void setFollowImprovedTransparency(boolean follow) {
        this.followImprovedTransparency = follow;
    }

    /** Translucent blocks go through the OIT phases when the renderer follows the game's improved transparency and it is on. */
    public boolean isDrawingWithOit() {
        return followImprovedTransparency && Minecraft.getInstance().options.improvedTransparency().get();
    }

    public void setLighting(SceneLighting lighting) {
    }

    /** Draws one frame into {@code target}, {@code width} by {@code height} pixels. */
    public void render(RenderTarget target, int width, int height) {
        var camera = new CameraRenderState();
        camera.pos.set(eyePos);
        var view = new Vector3f(lookAt).sub(eyePos);
        if (view.lengthSquared() > 0) {
            camera.orientation.rotationTo(new Vector3f(0, 0, -1), view.normalize());
        }
        if (afterBuiltinSubmit != null) {
            afterBuiltinSubmit.accept(new SubmitContext(camera));
        }
        var color = target.getColorTextureView();
        var depth = target.getDepthTexture();
        if (isDrawingWithOit() && color != null && depth != null && width > 0 && height > 0) {
            oitTargets = SceneOitTargets.ensure(oitTargets, width, height);
            oitTargets.clear();
            try (var depthView = com.mojang.blaze3d.systems.RenderSystem.getDevice().createTextureView(depth)) {
                var parameters = oitTargets.parameters(depthView);
                oitTargets.cullDepthBounds(depthView, parameters);
                oitTargets.composite(color, depthView);
            }
        } else if (oitTargets != null) {
            oitTargets.close();
            oitTargets = null;
        }
    }
}
