// Stand-in for LDLib2's GUI drawing context: the game's graphics, a pose and the mouse; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;

public class GUIContext implements IGUIContext {
    public final GuiGraphicsExtractor graphics;
    public final Pose pose = new Pose();
    public final int mouseX;
    public final int mouseY;
    public final float partialTick;

    public GUIContext(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTick = partialTick;
    }

    public static GUIContext of(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        return new GUIContext(graphics, mouseX, mouseY, partialTick);
    }

    public void drawTexture(IGuiTexture texture, float x, float y, float width, float height) {
    }

    public void fill(RenderPipeline pipeline, float x0, float y0, float x1, float y1, int color0, int color1, int color2,
            int color3) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, float x, float y, float width, float height, float u0,
            float v0, float u1, float v1, int color) {
    }

    public void fillRoundedRect(float x, float y, float width, float height, Vector4f radius, int color) {
    }

    public void borderRoundedRect(float x, float y, float width, float height, Vector4f radius, float borderWidth,
            int color) {
    }

    /** The context's transform stack; transforms are not applied to anything here. */
    public static final class Pose {
        public void pushPose() {
        }

        public void popPose() {
        }

        public void translate(float x, float y) {
        }

        public void scale(float x, float y) {
        }
    }
}
