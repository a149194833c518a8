package dev.pellatec.kubejsstudio.client.ui.kit;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.kubejsstudio.client.Settings;
import dev.pellatec.kubejsstudio.client.ui.StudioUi;
import dev.pellatec.kubejsstudio.client.ui.theme.Palette;
import dev.pellatec.kubejsstudio.client.ui.theme.StudioTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/** The editor's small triangular arrow, drawn as antialiased fills. */
public final class Arrow extends UIElement {

    public enum Dir {
        UP,
        DOWN,
        RIGHT
    }

    /* Coverage sub-samples per axis for each pixel. */
    private static final int SAMPLES = 4;

    private Dir dir;
    private boolean muted;

    public Arrow(Dir dir) {
        this.dir = dir;
        // The arrow is decoration only and does not take pointer hits itself.
        setAllowHitTest(false);
        layout(l -> l.width(Math.round(StudioTheme.fontSize(7)))
                .heightPercent(100)
                .flexShrink(0));
    }

    /** True when a custom UI font is configured. */
    public static boolean vector() {
        return !Settings.uiFont.isEmpty();
    }

    /** Unicode triangle glyph for the given direction. */
    public static String glyph(Dir dir) {
        return switch (dir) {
            case UP -> "\u25b4";
            case DOWN -> "\u25be";
            case RIGHT -> "\u25b8";
        };
    }

    public Arrow setDir(Dir dir) {
        this.dir = dir;
        return this;
    }

    /** Quieter tone ({@link Palette} dim text color instead of text). */
    public Arrow muted() {
        muted = true;
        return this;
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        // Other context types draw nothing.
        if (!(context instanceof GUIContext ctx)) return;
        var g = ctx.graphics;
        /* Rasterize at the physical-pixel scale — a logical-scale fill() smears the partial rows of
         * a triangle. Clamped so a huge guiScale can't blow up the per-pixel loop. */
        int n = Mth.clamp(Math.round(Minecraft.getInstance().getWindow().getGuiScale() * StudioUi.scale()), 1, 4);
        float half = StudioTheme.fontSize(7) / 2f * n; /* triangle half-width at the long axis */
        float rise = StudioTheme.fontSize(5) / 2f * n; /* half-height */
        int color = muted ? Palette.current().textDim() : Palette.current().text();

        g.pose().pushMatrix();
        g.pose().translate(getContentX() + getContentWidth() / 2f, getContentY() + getContentHeight() / 2f);
        // This undoes the n-times sizing of half and rise.
        g.pose().scale(1f / n, 1f / n);
        switch (dir) {
            // For DOWN the flat edge is on top and the apex points down. UP mirrors it, and RIGHT
            // swaps the axes.
            case DOWN -> triangle(g, -half, -rise, half, -rise, 0, rise, color);
            case UP -> triangle(g, -half, rise, half, rise, 0, -rise, color);
            case RIGHT -> triangle(g, -rise, -half, -rise, half, rise, 0, color);
        }
        g.pose().popMatrix();
    }

    /** Rasterize a triangle as 1x1 {@code fill(...)} rects whose alpha is the sampled coverage. */
    private static void triangle(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, float cx, float cy, int argb) {
        int minX = Mth.floor(Math.min(ax, Math.min(bx, cx)));
        int maxX = Mth.ceil(Math.max(ax, Math.max(bx, cx)));
        int minY = Mth.floor(Math.min(ay, Math.min(by, cy)));
        int maxY = Mth.ceil(Math.max(ay, Math.max(by, cy)));
        // The unsigned shift keeps the alpha in the range 0 to 255.
        int rgb = argb & 0x00FFFFFF, alpha = argb >>> 24;
        for (int py = minY; py < maxY; py++) {
            for (int px = minX; px < maxX; px++) {
                int hits = 0;
                for (int sy = 0; sy < SAMPLES; sy++) {
                    for (int sx = 0; sx < SAMPLES; sx++) {
                        // Samples sit at sub-pixel centres 0.125, 0.375, 0.625 and 0.875.
                        float fx = px + (sx + 0.5f) / SAMPLES;
                        float fy = py + (sy + 0.5f) / SAMPLES;
                        if (inside(fx, fy, ax, ay, bx, by, cx, cy)) hits++;
                    }
                }
                // Coverage scales the colour's own alpha, for example 12 of 16 hits at alpha 255
                // gives 191. Pixels with zero coverage are skipped entirely.
                int a = alpha * hits / (SAMPLES * SAMPLES);
                if (a > 0) g.fill(px, py, px + 1, py + 1, (a << 24) | rgb);
            }
        }
    }

    private static boolean inside(float x, float y, float ax, float ay, float bx, float by, float cx, float cy) {
        float d1 = sign(x, y, ax, ay, bx, by);
        float d2 = sign(x, y, bx, by, cx, cy);
        float d3 = sign(x, y, cx, cy, ax, ay);
        // A point is inside when the three edge signs never disagree, so either vertex winding
        // works. A zero sign, meaning the point is on an edge, counts as inside.
        return !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0));
    }

    private static float sign(float px, float py, float ax, float ay, float bx, float by) {
        // This is the cross product sign, which tells which side of line a to b the point lies on.
        return (px - bx) * (ay - by) - (ax - bx) * (py - by);
    }
}
