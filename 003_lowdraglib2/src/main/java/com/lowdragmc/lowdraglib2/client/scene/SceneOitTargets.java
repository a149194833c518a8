/*
 * Owns the offscreen textures that the scene's order-independent transparency passes write and
 * read, all sized to one width and height. Callers keep whatever ensure returns: it reuses the
 * instance while the size matches, and otherwise closes it and builds a new one. In use, clear
 * resets the targets and parameters hands their views to the OIT passes. cullDepthBounds can then
 * copy and cull the depth bounds and point those parameters at the copy, and composite blends the
 * results over a colour attachment. Every texture gets one view, and close releases all views
 * first, then all textures.
 */
package com.lowdragmc.lowdraglib2.client.scene;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * The render targets of the scene's OIT phases: depth bounds, culled depth bounds, the accumulate
 * and the transmittance planes. {@link #ensure} rebuilds them when the size changes.
 */
public final class SceneOitTargets implements AutoCloseable {
    /**
     * Clear colour for the depth bounds target: the first channel starts at the lowest finite
     * float rather than zero, and the other three start at zero.
     */
    private static final Vector4fc DEPTH_BOUNDS_CLEAR = new Vector4f(-Float.MAX_VALUE, 0.0F, 0.0F, 0.0F);
    private static final Vector4fc ZERO = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * One usage value shared by every texture created here.
     */
    private static final int USAGE = 13;

    /** Composite pipelines retargeted at a colour format other than vanilla's, cached per format. */
    private static final Map<GpuFormat, RenderPipeline> COMPOSITES = new EnumMap<>(GpuFormat.class);

    /**
     * The size the textures were created at; ensure compares against it to decide whether to reuse
     * them.
     */
    private final int width;
    private final int height;

    private final GpuTexture depthBounds;
    private final GpuTexture depthBoundsCulled;
    private final GpuTexture accumulate;
    /**
     * One transmittance texture for each transmittance target that vanilla's level renderer uses,
     * so composite binds the same count.
     */
    private final GpuTexture[] transmittance = new GpuTexture[LevelRenderer.OIT_TRANSMITTANCE_TARGET_COUNT];
    private final GpuTextureView depthBoundsView;
    private final GpuTextureView depthBoundsCulledView;
    private final GpuTextureView accumulateView;
    /**
     * Index i holds the view of transmittance[i]; parameters hands out this array directly, while
     * transmittance() hands out a copy.
     */
    private final GpuTextureView[] transmittanceViews;

    private SceneOitTargets(int width, int height) {
        // Sized first, because the loop below fills it alongside the textures.
        this.transmittanceViews = new GpuTextureView[transmittance.length];
        this.width = width;
        this.height = height;
        var device = RenderSystem.getDevice();
        // The two depth bounds targets use 32-bit float channels; the accumulate and transmittance
        // targets below use 16-bit ones.
        this.depthBounds = device.createTexture(() -> "Scene OIT depth bounds",
                USAGE, GpuFormat.RGBA32_FLOAT, width, height, 1, 1);
        this.depthBoundsCulled = device.createTexture(() -> "Scene OIT depth bounds culled",
                USAGE, GpuFormat.RGBA32_FLOAT, width, height, 1, 1);
        this.accumulate = device.createTexture(() -> "Scene OIT accumulate", USAGE, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
        for (var i = 0; i < transmittance.length; i++) {
            transmittance[i] = device.createTexture(() -> "Scene OIT transmittance",
                    USAGE, GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
            transmittanceViews[i] = device.createTextureView(transmittance[i]);
        }
        this.depthBoundsView = device.createTextureView(depthBounds);
        this.depthBoundsCulledView = device.createTextureView(depthBoundsCulled);
        this.accumulateView = device.createTextureView(accumulate);
    }

    /** A target matching {@code width}×{@code height}, rebuilt when the size changes. */
    public static SceneOitTargets ensure(@Nullable SceneOitTargets current, int width, int height) {
        // Reuse needs both dimensions equal. Going from 320×240 to 320×200 closes the old targets
        // and builds new ones, and a null current always builds new ones.
        if (current != null && current.width == width && current.height == height) {
            return current;
        }
        if (current != null) {
            // The old textures are released before the new ones are allocated, so callers must
            // drop current and any views they took from it.
            current.close();
        }
        return new SceneOitTargets(width, height);
    }

    /** Clears the depth bounds, the accumulate and the transmittance targets. */
    public void clear() {
        // The clears are recorded on a fresh command encoder on each call. The culled depth bounds
        // target is not cleared here; its contents come from the blit in cullDepthBounds.
        var encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(depthBounds, DEPTH_BOUNDS_CLEAR);
        encoder.clearColorTexture(accumulate, ZERO);
        for (var texture : transmittance) {
            encoder.clearColorTexture(texture, ZERO);
        }
    }

    /** The OIT pass parameters over these targets, with {@code depth} as the depth attachment. */
    public OitRenderPassProvider.Parameters parameters(GpuTextureView depth) {
        // The transmittance view array is passed as is, not copied, and close closes all of these
        // views, so the parameters must not outlive this object.
        return new OitRenderPassProvider.Parameters(depthBoundsView, transmittanceViews, accumulateView, depth);
    }

    /**
     * Blits the depth bounds into the culled target against {@code depth}, runs the depth bounds cull
     * over it, and points {@code parameters} at the culled target.
     */
    public void cullDepthBounds(GpuTextureView depth, OitRenderPassProvider.Parameters parameters) {
        // Nearest filtering, so each pixel reads its own texel without blending neighbours.
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // The pass draws into the culled view, with the given depth as its depth attachment and no
        // clear values for either.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Scene OIT cull depth bounds",
                depthBoundsCulledView, Optional.empty(), depth, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            // First draw: the depth bounds blit pipeline reads depthBoundsView and writes into the
            // culled target with one three-vertex draw.
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.BLIT_DEPTH_BOUNDS));
            pass.setUniform("InSampler", depthBoundsView, sampler);
            pass.draw(3, 1, 0, 0);
            pass.setUniform("DepthBoundsSampler", depthBoundsView, sampler);
            // Second draw, in the same pass and after the copy: the cull pipeline reads the
            // original depth bounds through DepthBoundsSampler and draws into the culled target
            // again.
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.OIT_DEPTH_BOUNDS_CULL));
            pass.draw(3, 1, 0, 0);
        }
        // From here on, the OIT passes given these parameters use the culled target; composite
        // still samples the unculled depthBoundsView.
        parameters.setDepthBoundsTargetView(depthBoundsCulledView);
    }

    /** Composites the accumulate over the colour attachment. */
    public void composite(GpuTextureView color, GpuTextureView depth) {
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Scene OIT composite",
                color, Optional.empty(), depth, OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            // The sampler names must match the composite pipeline's: the accumulate is Sampler0
            // and transmittance i is Coeff plus i, so two targets would give Coeff0 and Coeff1.
            pass.setUniform("Sampler0", accumulateView, sampler);
            for (var i = 0; i < transmittanceViews.length; i++) {
                pass.setUniform("Coeff" + i, transmittanceViews[i], sampler);
            }
            pass.setUniform("DepthBoundsSampler", depthBoundsView, sampler);
            // The pipeline is picked from the colour texture's own format.
            pass.setPipeline(RenderSystem.getCompiledPipeline(compositeFor(color.texture().getFormat())));
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * The composite for the format of the colour it is composited over: vanilla's when the formats match
     * or vanilla has no colour target, otherwise a cached copy retargeted at {@code format}.
     */
    private static RenderPipeline compositeFor(GpuFormat format) {
        var vanilla = RenderPipelines.OIT_COMPOSITE;
        // Only the first colour target of vanilla's composite is considered.
        var color = vanilla.getColorTargetStates().getFirst();
        if (color == null || color.format() == format) {
            return vanilla;
        }
        // Suppose the format is RGBA16_FLOAT and it differs from vanilla's. The copy is then
        // stored under ldlib2:pipeline/scene_oit_composite_rgba16_float, keeping vanilla's blend
        // function and write mask and changing only the format. Later calls with that format
        // return the same object.
        return COMPOSITES.computeIfAbsent(format, key -> vanilla.toBuilder()
                .withLocation(Identifier.fromNamespaceAndPath("ldlib2",
                        "pipeline/scene_oit_composite_" + key.name().toLowerCase()))
                .withColorTargetState(0, new ColorTargetState(color.blendFunction(), key, color.writeMask()))
                .build());
    }

    public GpuTextureView accumulate() {
        return accumulateView;
    }

    public GpuTextureView depthBounds() {
        return depthBoundsView;
    }

    public GpuTextureView[] transmittance() {
        // A copy, so callers cannot swap the views that composite binds; the views themselves are
        // still shared and are closed by close.
        return transmittanceViews.clone();
    }

    @Override
    public void close() {
        // Each view is closed before the texture it was created from.
        depthBoundsView.close();
        depthBoundsCulledView.close();
        accumulateView.close();
        for (var view : transmittanceViews) {
            view.close();
        }
        depthBounds.close();
        depthBoundsCulled.close();
        accumulate.close();
        for (var texture : transmittance) {
            texture.close();
        }
    }
}
