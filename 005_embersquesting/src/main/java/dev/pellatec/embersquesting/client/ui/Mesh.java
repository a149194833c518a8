/*
 * Collects screen-space vertices for one GUI draw and hands them to the GUI pass as a single
 * render state. Callers add vertices with vertex() in quad order, four to a quad. The pass then
 * reads them back through buildVertices() and bounds(). Each vertex is packed into one growing
 * float array, with the colour's bits stored in a float slot.
 */
package dev.pellatec.embersquesting.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.state.GuiElementRenderState;
import net.minecraft.util.Mth;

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
    /**
     * Room for 64 vertices at first; vertex() doubles the array when the next vertex would not
     * fit. For example, the 65th vertex needs 325 floats of the 320, so the array grows to 640.
     */
    private float[] data = new float[STRIDE * 64];
    /**
     * Vertices written so far; only the first count * STRIDE floats hold data.
     */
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
        // The colour's int bits go into a float slot unchanged so one array holds the whole
        // vertex; buildVertices reads them back as raw bits.
        data[at + 4] = Float.intBitsToFloat(color);
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        for (int at = 0; at < count * STRIDE; at += STRIDE) {
            VertexConsumer vertex = consumer.addVertex(data[at], data[at + 1], 0)
                    .setColor(Float.floatToRawIntBits(data[at + 4]));
            // An untextured mesh sets no texture coordinates, so its stored zeros are never read.
            if (textured) vertex.setUv(data[at + 2], data[at + 3]);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return pipeline;
    }

    @Override
    public TextureSetup textureSetup() {
        return textures;
    }

    @Override
    @Nullable
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    /** The pixels the vertices reach, within the scissor; none for a mesh without vertices. */
    @Override
    @Nullable
    public ScreenRectangle bounds() {
        if (count == 0) return null;
        float minX = data[0], minY = data[1], maxX = data[0], maxY = data[1];
        for (int at = STRIDE; at < count * STRIDE; at += STRIDE) {
            minX = Math.min(minX, data[at]);
            minY = Math.min(minY, data[at + 1]);
            maxX = Math.max(maxX, data[at]);
            maxY = Math.max(maxY, data[at + 1]);
        }
        // Floor of the minimum and ceiling of the maximum cover partly touched pixels: x from 2.5
        // to 10.2 gives left 2 and width 9.
        int left = Mth.floor(minX);
        int top = Mth.floor(minY);
        ScreenRectangle area = new ScreenRectangle(left, top, Mth.ceil(maxX) - left, Mth.ceil(maxY) - top);
        return scissor == null ? area : scissor.intersection(area);
    }
}
