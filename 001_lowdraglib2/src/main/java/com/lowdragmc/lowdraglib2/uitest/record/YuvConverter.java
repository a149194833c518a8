package com.lowdragmc.lowdraglib2.uitest.record;

import com.lowdragmc.lowdraglib2.client.shader.LDLibRenderPipelines;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.Optional;

import org.lwjgl.system.MemoryStack;

/// Renders the `UITEST_I420` pipeline to turn an RGB frame into one I420 frame on the GPU.
/// One instance owns the sink texture and the uniform buffer for one video size.
///
/// The sink is `R8_UNORM`, `width` rounded up to a multiple of 4 wide and just tall enough for
/// `width * height * 3 / 2` bytes, so the luma plane and the two chroma planes are packed back to
/// back into a single-channel texture.
final class YuvConverter implements AutoCloseable {

    /// The uniform block the pipeline consumes under `std140`: a vec4, an ivec2 and two ints.
    private static final int PARAMS_SIZE = 16 + 8 + 4 + 4;

    /// The width and height this instance is allocated for.
    final int width;
    final int height;
    /// The I420 frame's size, `width * height * 3 / 2`.
    final int frameBytes;
    /// The sink texture's row width, `width` rounded up to a multiple of 4.
    final int layoutWidth;
    /// The rows the three planes take in the sink texture, `frameBytes` over [#layoutWidth] rounded
    /// up.
    final int layoutRows;
    /// Bytes of one converted frame as laid out by [#texture].
    final int readbackBytes;

    private final GpuTexture texture;
    private final GpuTextureView textureView;
    private final GpuBuffer params;

    YuvConverter(final int width, final int height) {
        // The two chroma planes are half width and half height, so odd sizes would not split
        // evenly and `* 3 / 2` would truncate.
        if (width <= 0 || height <= 0 || (width & 1) != 0 || (height & 1) != 0) {
            throw new IllegalArgumentException("I420 needs a positive, even frame size, got " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.frameBytes = width * height * 3 / 2;
        // Rounds up to the next multiple of 4, so 1282 becomes 1284 and 1280 stays 1280.
        this.layoutWidth = (width + 3) & ~3;
        // For 1280x720, frameBytes is 1382400 and layoutWidth is 1280, giving exactly 1080 rows.
        // For 6x2, 18 bytes over 8-wide rows take 3 rows.
        this.layoutRows = (frameBytes + layoutWidth - 1) / layoutWidth;
        // Can exceed frameBytes: the 6x2 case reads back 24 bytes, and the last 6 fall past the
        // three planes.
        this.readbackBytes = layoutWidth * layoutRows;

        var device = RenderSystem.getDevice();
        // The packed planes must fit in the height of a single texture.
        if (layoutRows > device.getDeviceInfo().limits().maxTextureSizeForFormat(GpuFormat.R8_UNORM)) {
            throw new IllegalArgumentException("a " + width + "x" + height + " video does not fit in one texture here");
        }

        this.texture = device.createTexture(() -> "ldlib2 recording i420",
                10,
                GpuFormat.R8_UNORM, layoutWidth, layoutRows, 1, 1);
        this.textureView = device.createTextureView(texture);
        this.params = device.createBuffer(() -> "ldlib2 recording i420 params",
                136, PARAMS_SIZE);
    }

    GpuTexture texture() {
        return texture;
    }

    /// Draws the given region of `source` into the sink as one I420 frame. The command buffer is
    /// not submitted here.
    void convert(GpuTextureView source, float minU, float minV, float sizeU, float sizeV) {
        var device = RenderSystem.getDevice();
        var pipeline = RenderSystem.getCompiledPipelineNullable(LDLibRenderPipelines.UITEST_I420);
        if (pipeline == null) {
            throw new IllegalStateException("the I420 conversion shader did not compile, see the log");
        }
        // Tells the shader whether the region starts on a whole texel and covers exactly the frame.
        var centred = minU == Math.floor(minU) && minV == Math.floor(minV)
                && sizeU == width && sizeV == height;
        var encoder = device.createCommandEncoder();
        try (var stack = MemoryStack.stackPush()) {
            // The put order must match the shader's block layout. The vec4, ivec2 and two ints
            // fill exactly the 32 bytes of PARAMS_SIZE.
            encoder.writeToBuffer(params.slice(), Std140Builder.onStack(stack, PARAMS_SIZE)
                    .putVec4(minU, minV, sizeU, sizeV)
                    .putIVec2(width, height)
                    .putInt(centred ? 1 : 0)
                    .putInt(layoutWidth)
                    .get());
        }
        try (var pass = encoder.createRenderPass(() -> "ldlib2 recording i420", textureView, Optional.empty())) {
            pass.setPipeline(pipeline);
            pass.setUniform("Source", source, RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.NEAREST));
            pass.setUniform("I420Params", params);
            pass.draw(3, 1, 0, 0);
        }
    }

    @Override
    public void close() {
        // The view is closed before the texture it was created from.
        textureView.close();
        texture.close();
        params.close();
    }
}
