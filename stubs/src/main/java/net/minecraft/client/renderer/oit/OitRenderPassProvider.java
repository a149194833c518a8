// Stand-in for the game's order-independent transparency passes.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class OitRenderPassProvider {
    private OitRenderPassProvider() {
    }

    /** The views an OIT pass reads and writes. */
    public static final class Parameters {
        public Parameters(GpuTextureView depthBoundsTargetView, GpuTextureView[] transmittanceViews,
                GpuTextureView accumulateView, GpuTextureView depthView) {
        }

        public void setDepthBoundsTargetView(GpuTextureView view) {
        }
    }
}
