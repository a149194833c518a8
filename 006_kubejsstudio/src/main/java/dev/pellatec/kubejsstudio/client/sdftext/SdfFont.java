/*
 * Loads a TrueType font from resources with stb_truetype and bakes glyphs lazily into signed
 * distance fields stored in the shared atlas. For each code point it caches the glyph's UV
 * rectangle and its placement in nominal text units. Code points that cannot be drawn are cached
 * as a sentinel so they are not baked again.
 */
package dev.pellatec.kubejsstudio.client.sdftext;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class SdfFont {

    /**
     * Glyphs are rendered into the SDF at a height of 48 px but placed as if the font were 11.88
     * units tall, so each SDF pixel maps to 11.88/48 = 0.2475 units.
     */
    private static final float NOMINAL_SIZE = 11.88F;
    private static final float SHIFT_Y = 0.5F;
    private static final int SDF_HEIGHT = 48;
    /**
     * With stb, a pixel's value is 128 on the outline and changes by 16 for each pixel of
     * distance, so the 8-pixel padding reaches 128 - 8*16 = 0 at its outer edge.
     */
    private static final int PADDING = 8;
    private static final byte ON_EDGE = (byte) 128;
    private static final float DIST_SCALE = 16.0F;
    private static final SdfGlyph MISSING = new SdfGlyph(-1, 0, 0, 0, 0, 0, 0, 0, 0);

    private final SdfAtlas atlas;
    /**
     * The font bytes live in native memory because the stb font info points into them; they must
     * stay allocated for as long as info is used.
     */
    private final ByteBuffer data;
    private final STBTTFontinfo info;
    private final float nominalScale;
    private final float sdfScale;
    private final float ascentNominal;
    private final Int2ObjectMap<SdfGlyph> glyphs = new Int2ObjectOpenHashMap<>();

    private SdfFont(SdfAtlas atlas, ByteBuffer data, STBTTFontinfo info) {
        this.atlas = atlas;
        this.data = data;
        this.info = info;
        this.nominalScale = STBTruetype.stbtt_ScaleForPixelHeight(info, NOMINAL_SIZE);
        this.sdfScale = STBTruetype.stbtt_ScaleForPixelHeight(info, SDF_HEIGHT);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer ascent = stack.mallocInt(1);
            STBTruetype.stbtt_GetFontVMetrics(info, ascent, null, null);
            this.ascentNominal = ascent.get(0) * this.nominalScale;
        }
    }

    static SdfFont load(SdfAtlas atlas, ResourceLocation ttf) {
        Optional<Resource> resource = Minecraft.m_91087_().m_91098_()
            .m_213713_(ttf.m_246208_("font/").m_266382_(".ttf"));
        // A missing resource, a read error or an unparsable font yields null; on a parse failure
        // both native buffers are released first.
        if (resource.isEmpty()) {
            return null;
        }

        ByteBuffer data;
        try (InputStream stream = resource.get().m_215507_()) {
            byte[] bytes = stream.readAllBytes();
            data = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        } catch (IOException e) {
            return null;
        }

        STBTTFontinfo info = STBTTFontinfo.malloc();
        if (!STBTruetype.stbtt_InitFont(info, data)) {
            info.free();
            MemoryUtil.memFree(data);
            return null;
        }
        return new SdfFont(atlas, data, info);
    }

    SdfGlyph glyph(int codePoint) {
        // computeIfAbsent stores no null result, so bake returns MISSING instead, and it is turned
        // into null here.
        SdfGlyph glyph = this.glyphs.computeIfAbsent(codePoint, this::bake);
        return glyph == MISSING ? null : glyph;
    }

    private SdfGlyph bake(int codePoint) {
        int index = STBTruetype.stbtt_FindGlyphIndex(this.info, codePoint);
        if (index == 0) {
            return MISSING;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer xoff = stack.mallocInt(1);
            IntBuffer yoff = stack.mallocInt(1);
            ByteBuffer sdf = STBTruetype.stbtt_GetGlyphSDF(
                this.info, this.sdfScale, index, PADDING, ON_EDGE, DIST_SCALE, w, h, xoff, yoff);
            // stb returns null for glyphs that have no outline, such as a space.
            if (sdf == null) {
                return MISSING;
            }

            SdfAtlas.Placement placement;
            try {
                // The SDF is freed in the finally block even if insertion throws; the atlas has
                // already copied the pixels into its page image.
                placement = this.atlas.insert(sdf, w.get(0), h.get(0));
            } finally {
                STBTruetype.stbtt_FreeSDF(sdf);
            }
            if (placement == null) {
                return MISSING;
            }

            float toNominal = NOMINAL_SIZE / SDF_HEIGHT;
            float left = xoff.get(0) * toNominal;
            // Example: a yoff of -36 adds -36*0.2475 = -8.91 to ascentNominal plus 0.5, then 3
            // more is subtracted, giving top = ascentNominal - 11.41.
            float top = this.ascentNominal + SHIFT_Y + yoff.get(0) * toNominal - 3.0F;

            // Shrink the UVs slightly so edge samples stay inside the glyph's cell.
            float inset = 1.953125e-05F;
            // The inset is 0.01/512, one hundredth of an atlas pixel, applied inward on all four
            // UV edges.
            return new SdfGlyph(
                placement.page(),
                placement.x() / (float) SdfAtlas.SIZE + inset,
                placement.y() / (float) SdfAtlas.SIZE + inset,
                (placement.x() + w.get(0)) / (float) SdfAtlas.SIZE - inset,
                (placement.y() + h.get(0)) / (float) SdfAtlas.SIZE - inset,
                left,
                top,
                w.get(0) * toNominal,
                h.get(0) * toNominal);
        }
    }
}
