/*
 * Draws glyphs from kubejsstudio fonts as SDF quads, returning null or false for anything it
 * cannot serve so callers can fall back. Each font is loaded once per id and cached, and a glyph
 * is baked into the shared atlas on its first lookup. Each atlas page gets its own render type,
 * built lazily, that uses that page as its texture. renderTypeFor and draw both go through lookup,
 * so nothing is drawn until setShader has supplied a shader.
 */
package dev.pellatec.kubejsstudio.client.sdftext;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class SdfText extends RenderStateShard {

    private static ShaderInstance shader;
    private static final SdfAtlas ATLAS = new SdfAtlas();
    /**
     * Failed loads are stored as empty Optionals, so a missing font is not loaded again on every
     * lookup.
     */
    private static final Map<ResourceLocation, Optional<SdfFont>> FONTS = new HashMap<>();
    private static final Int2ObjectMap<RenderType> RENDER_TYPES = new Int2ObjectOpenHashMap<>();

    private SdfText() {
        super("", () -> {
        }, () -> {
        });
    }

    public static void setShader(ShaderInstance instance) {
        shader = instance;
    }

    public static RenderType renderTypeFor(ResourceLocation font, int codePoint) {
        SdfGlyph glyph = lookup(font, codePoint);
        // Returns null when the glyph cannot be drawn; otherwise glyphs on the same page share one
        // render type.
        return glyph == null ? null : RENDER_TYPES.computeIfAbsent(glyph.page(), SdfText::createRenderType);
    }

    public static boolean draw(
        ResourceLocation font,
        int codePoint,
        boolean bold,
        boolean italic,
        float boldOffset,
        float x,
        float y,
        Matrix4f pose,
        VertexConsumer buffer,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        SdfGlyph glyph = lookup(font, codePoint);
        if (glyph == null) {
            return false;
        }

        quad(glyph, italic, x, y, pose, buffer, red, green, blue, alpha);
        // Bold is drawn as the same quad a second time, shifted right by boldOffset.
        if (bold) {
            quad(glyph, italic, x + boldOffset, y, pose, buffer, red, green, blue, alpha);
        }
        return true;
    }

    private static SdfGlyph lookup(ResourceLocation font, int codePoint) {
        // Only fonts in the kubejsstudio namespace are handled, and only once a shader is set.
        if (shader == null || !font.m_135827_().equals("kubejsstudio")) {
            return null;
        }

        SdfFont sdfFont = FONTS.computeIfAbsent(font, f -> Optional.ofNullable(SdfFont.load(ATLAS, f))).orElse(null);
        return sdfFont == null ? null : sdfFont.glyph(codePoint);
    }

    private static void quad(
        SdfGlyph glyph,
        boolean italic,
        float x,
        float y,
        Matrix4f pose,
        VertexConsumer buffer,
        float red,
        float green,
        float blue,
        float alpha
    ) {
        float x0 = x + glyph.left();
        float x1 = x0 + glyph.width();
        float y0 = y + glyph.top();
        float y1 = y0 + glyph.height();
        // The italic shear shifts x by 1 at a top offset of 0 and by 0.25 less for each unit
        // further down; for top 2 and height 8, skew0 = 0.5 and skew1 = 1 - 0.25*10 = -1.5.
        float skew0 = italic ? 1.0F - 0.25F * glyph.top() : 0.0F;
        float skew1 = italic ? 1.0F - 0.25F * (glyph.top() + glyph.height()) : 0.0F;

        // Vertices go top-left, bottom-left, bottom-right, top-right, each with the pose, a
        // position, the color and the matching UV corner.
        buffer.m_252986_(pose, x0 + skew0, y0, 0.0F).m_85950_(red, green, blue, alpha)
            .m_7421_(glyph.u0(), glyph.v0()).m_5752_();
        buffer.m_252986_(pose, x0 + skew1, y1, 0.0F).m_85950_(red, green, blue, alpha)
            .m_7421_(glyph.u0(), glyph.v1()).m_5752_();
        buffer.m_252986_(pose, x1 + skew1, y1, 0.0F).m_85950_(red, green, blue, alpha)
            .m_7421_(glyph.u1(), glyph.v1()).m_5752_();
        buffer.m_252986_(pose, x1 + skew0, y0, 0.0F).m_85950_(red, green, blue, alpha)
            .m_7421_(glyph.u1(), glyph.v0()).m_5752_();
    }

    private static RenderType createRenderType(int page) {
        // The shader is read through a supplier when the state is applied, so a shader set after
        // this render type was built is still used; every page shares the same name but gets its
        // own instance with that page's texture.
        return RenderType.m_173215_(
            "kubejsstudio_sdf_text",
            DefaultVertexFormat.f_85818_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                .m_173290_(new RenderStateShard.TextureStateShard(ATLAS.pageTexture(page), true, false))
                .m_110685_(f_110139_)
                .m_110663_(f_110113_)
                .m_110691_(false)
        );
    }
}
