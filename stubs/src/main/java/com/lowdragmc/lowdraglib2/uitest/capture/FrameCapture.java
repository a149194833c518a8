// Stand-in for LDLib2's frame capture: reads a render target's colour back through the GPU device into an image.
package com.lowdragmc.lowdraglib2.uitest.capture;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public final class FrameCapture {
    private FrameCapture() {
    }

    /** The game window's last frame. */
    public static NativeImage grab() {
        return grab(Minecraft.getInstance().gameRenderer.mainRenderTarget());
    }

    public static NativeImage grab(RenderTarget target) {
        var texture = target.getColorTexture();
        if (texture == null) {
            throw new IllegalStateException("the render target has no colour texture");
        }
        var device = RenderSystem.getDevice();
        var image = new NativeImage(target.width, target.height, false);
        try (var buffer = device.createBuffer(() -> "frame capture", 9, (long) target.width * target.height * 4)) {
            boolean[] landed = new boolean[1];
            device.createCommandEncoder().copyTextureToBuffer(texture, buffer, 0, () -> landed[0] = true, 0);
            RenderSystem.executePendingTasks();
            if (!landed[0]) {
                throw new IllegalStateException("the frame's readback never landed");
            }
            try (var mapped = buffer.map(true, false)) {
                var data = mapped.data().order(ByteOrder.LITTLE_ENDIAN);
                for (int y = 0; y < target.height; y++) {
                    for (int x = 0; x < target.width; x++) {
                        image.setPixel(x, y, data.getInt((y * target.width + x) * 4));
                    }
                }
            }
        }
        return image;
    }

    public static void closeQuietly(@Nullable NativeImage image) {
        if (image != null) {
            image.close();
        }
    }
}
