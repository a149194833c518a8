// Stand-in for LDLib2's GUI drawing context: the game's graphics and a pose; drawing does nothing.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.state.GuiElementRenderState;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector4f;

public class GUIContext implements IGUIContext {
    public final GuiGraphicsExtractor graphics;
    public final Pose pose = new Pose();
    public final float partialTick;
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();
    private int elementColor = -1;

    public GUIContext(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.graphics = graphics;
        this.partialTick = partialTick;
    }

    public static GUIContext of(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        return new GUIContext(graphics, mouseX, mouseY, partialTick);
    }

    @Override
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

    /** Cuts drawing to a box until the matching {@link #disableScissor()}; the boxes nest. */
    @Override
    public void enableScissor(float x, float y, float width, float height) {
        scissors.push(new ScreenRectangle((int) x, (int) y, (int) width, (int) height));
    }

    @Override
    public void disableScissor() {
        scissors.poll();
    }

    /** The innermost scissor box, or null when nothing clips. */
    @Nullable
    public ScreenRectangle peekScissor() {
        return scissors.peek();
    }

    @Override
    public int getElementColor() {
        return elementColor;
    }

    @Override
    public void setElementColor(int color) {
        elementColor = color;
    }

    @Override
    public void resetElementColor() {
        elementColor = -1;
    }

    /** Submits an element for the GUI pass; nothing is drawn here. */
    public void addGuiElement(GuiElementRenderState element) {
    }

    /** The context's transform stack; transforms are not applied to anything here. */
    public static final class Pose {
        /** The current transform: always the identity, as nothing pushes transforms here. */
        public final Matrix3x2f pose = new Matrix3x2f();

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
