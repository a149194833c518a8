package dev.pellatec.embersquesting.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.state.GuiElementRenderState;

import org.jetbrains.annotations.Nullable;

/**
 * Quads in screen space submitted to the GUI pass as one draw: four vertices a quad, each a
 * position, a colour and, for a textured mesh, texture coordinates.
 */
public final class Mesh implements GuiElementRenderState {
    /** Floats a vertex: x, y, u, v and the colour's bits. */
    private static final int STRIDE = 5;

    private final RenderPipeline pipeline;
    private final TextureSetup textures;
    @Nullable
    private final ScreenRectangle scissor;
    private final boolean textured;
    private float[] data = new float[STRIDE * 64];
    private int count;

    public Mesh(RenderPipeline pipeline, TextureSetup textures, @Nullable ScreenRectangle scissor, boolean textured) {
        this.pipeline = pipeline;
        this.textures = textures;
        this.scissor = scissor;
        this.textured = textured;
    }

    public void vertex(float x, float y, int color) {
        vertex(x, y, 0, 0, color);
    }

    public void vertex(float x, float y, float u, float v, int color) {
        if ((count + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        int at = count++ * STRIDE;
        data[at] = x;
        data[at + 1] = y;
        data[at + 2] = textured ? u : 0;
        data[at + 3] = textured ? v : 0;
        data[at + 4] = Float.intBitsToFloat(color);
    }
}
