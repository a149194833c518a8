package com.lowdragmc.lowdraglib2.uitest.record;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.CodeEditor;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGuiRendererExt;
import com.lowdragmc.lowdraglib2.uitest.input.InputDriver;
import com.lowdragmc.lowdraglib2.uitest.input.InputListener;
import com.lowdragmc.lowdraglib2.utils.Scope;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The cursor, click and keypress overlay drawn on top of a recorded GUI frame. It is driven by the
 * {@link InputDriver}, so it shows exactly what got clicked.
 *
 * Drawing uses a {@link GuiRenderer} sub-renderer fed through {@link IGuiRendererExt#ldlib2$setRenderState},
 * with its target overridden to the offscreen render target for each frame. The overlay's bounds
 * and sizing run in the capture region's coordinates.
 *
 * Also draws scene-supplied narration: an optional caption banner and spotlight dimming.
 */
public final class RecordingOverlay implements InputListener, AutoCloseable {
    private static final Identifier ARROW_TEXTURE = LDLib2.id("uitest/recording_cursor");
    private static final Identifier IBEAM_TEXTURE = LDLib2.id("uitest/recording_ibeam");
    // Arrow and I-beam silhouettes in a y-down box; the sprites are rasterized at runtime
    // into anti-aliased textures.
    // Pointer polygon: tip at origin, long straight tail.
    private static final float[] ARROW = {
            0, 0, 0, 16.4f, 3.7f, 12.9f, 6.4f, 18.9f, 8.9f, 17.8f, 6.3f, 12.1f, 11.3f, 12.1f};
    private static final float ARROW_HEIGHT = 18.9f;
    // Box primitives (center x, center y, half width, half height) in em units, centered on the hotspot at the origin.
    private static final float[] IBEAM = {
            0, 0, 0.6f, 8.4f,
            0, -8.4f, 2.6f, 0.6f,
            0, 8.4f, 2.6f, 0.6f};
    private static final float IBEAM_HEIGHT = 18f;
    private static final long RIPPLE_NANOS = 420_000_000L;
    private static final float SPOTLIGHT_SECONDS = 0.22f;

    private final InputDriver driver;
    private final List<Ripple> ripples = new ArrayList<>();
    private final KeyDisplay keys = new KeyDisplay();
    private final SDFRectTexture shape = new SDFRectTexture();
    private int buttonsDown;
    private final CursorSprite arrow = new CursorSprite(ARROW_TEXTURE, false);
    private final CursorSprite ibeam = new CursorSprite(IBEAM_TEXTURE, true);
    private long lastDrawNanos;

    private float baseHeight;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;
    private boolean showCursor = true;
    private boolean showClicks = true;
    private boolean showKeys = true;
    // Narration: banner text fades in/out, the spotlight fades in/out.
    private @Nullable String caption;
    private float captionAlpha;
    private @Nullable String fadingCaption;
    private @Nullable Supplier<float[]> spotlight;
    private @Nullable float[] spotlightBounds;
    private float spotlightAlpha;
    private @Nullable GuiRenderer renderer;

    private record Ripple(float x, float y, int button, long startedAt) {}

    public RecordingOverlay(InputDriver driver) {
        this.driver = driver;
    }

    /**
     * Sets the capture region in GUI coordinates: overlay positions are laid out against this region.
     * The first height set becomes the base height.
     */
    public void setRegion(float x, float y, float w, float h) {
        // Only the first region fixes baseHeight; later regions scale the caption and keys against
        // it. A first height of zero leaves it unset until a positive one arrives.
        if (baseHeight <= 0) baseHeight = h;
        regionX = x;
        regionY = y;
        regionWidth = w;
        regionHeight = h;
    }

    public void show(boolean cursor, boolean clicks, boolean keys) {
        showCursor = cursor;
        showClicks = clicks;
        showKeys = keys;
    }

    /** Shows a caption banner (null/empty hides it), fading it in over the previous one. */
    public void setCaption(@Nullable String text) {
        // Null and empty both mean "no caption".
        if (text != null && text.isEmpty()) text = null;
        // Setting the same text again does nothing, so the banner does not restart its fade-in.
        if (Objects.equals(caption, text)) return;
        // The outgoing caption keeps fading from its current alpha. A later non-null caption takes
        // precedence in drawCaption.
        if (caption != null) fadingCaption = caption; // fading out
        caption = text;
        if (caption != null) captionAlpha = 0; // fade the new one in
    }

    /** Spotlights a region (returns GUI coords {x, y, w, h}, or null): everything else dims. */
    public void setSpotlight(@Nullable Supplier<float[]> bounds) {
        spotlight = bounds;
    }

    @Override
    public void mouseDown(float x, float y, int button) {
        // Bit mask of held buttons; any set bit makes drawCursor squeeze the cursor.
        buttonsDown |= 1 << button;
        long now = Util.getNanos();
        ripples.add(new Ripple(x, y, button, now));
        keys.mouseDown(button, now);
    }

    @Override
    public void mouseUp(float x, float y, int button) {
        buttonsDown &= ~(1 << button);
    }

    @Override
    public void scroll(float x, float y, double delta) {
        keys.scroll(delta, Util.getNanos());
    }

    @Override
    public void keyDown(int key, int modifiers) {
        keys.keyDown(key, Util.getNanos());
    }

    @Override
    public void keyUp(int key, int modifiers) {
        keys.keyUp(key);
    }

    @Override
    public void charTyped(char character) {
        keys.charTyped(character, Util.getNanos());
    }

    /** Draws the overlay into the offscreen capture target and renders it. */
    public void draw(RenderTarget target) {
        var view = target.getColorTextureView();
        if (view == null) return;
        var mc = Minecraft.getInstance();
        double guiScale = mc.getWindow().getGuiScale();
        float guiWidth = (float) (target.width / guiScale);
        float guiHeight = (float) (target.height / guiScale);
        // With no region set, the whole target becomes the region, and its height becomes the base
        // height.
        if (regionWidth <= 0 || regionHeight <= 0) setRegion(0, 0, guiWidth, guiHeight);

        // Spotlight, ripples and cursor use the unit for the base height; caption and keys scale
        // it by how the current region height compares to the base height.
        float k = Framing.keyHeight(baseHeight);
        // With baseHeight 200 and regionHeight 100, u is k / 2, so the caption and keys shrink
        // with the region.
        float u = k * regionHeight / baseHeight;
        long now = Util.getNanos();
        // On the first frame dt is 0, and every fade treats dt <= 0 as a full step, so fades snap
        // straight to their target.
        float dt = lastDrawNanos == 0 ? 0 : (now - lastDrawNanos) / 1_000_000_000f;
        lastDrawNanos = now;

        var state = new GuiRenderState();
        GUIContext graphics = GUIContext.of(new GuiGraphicsExtractor(mc, state, 0, 0), 0, 0, 0);

        // Draw order is layer order: dimming goes underneath, and the cursor is drawn last so it
        // sits on top.
        drawSpotlight(graphics, guiWidth, guiHeight, k, dt);
        drawCaption(graphics, u, dt);
        if (showKeys) drawKeys(graphics, u, now, dt);
        if (showClicks) drawRipples(graphics, k, now);
        if (showCursor) drawCursor(graphics, guiScale, k);

        var gui = ensureRenderer();
        ((IGuiRendererExt) gui).ldlib2$setRenderState(state);
        // The target override is scoped to this render only.
        try (Scope ignored = IGuiRendererExt.ldlib2$targetOverride(target)) {
            try {
                gui.render();
            } finally {
                // The frame is ended even when render throws, so the next draw starts from a
                // closed frame.
                gui.endFrame();
            }
        }
    }

    private GuiRenderer ensureRenderer() {
        // Created once and reused every frame until close().
        if (renderer == null) renderer = IGuiRendererExt.ldlib2$createSubRenderer(new GuiRenderState());
        return renderer;
    }

    /**
     * Dims everything outside the spotlight box and outlines it, fading in and out.
     */
    private void drawSpotlight(GUIContext graphics, float sw, float sh, float k, float dt) {
        boolean lit = false;
        if (spotlight != null) {
            var bounds = spotlight.get();
            // The last non-null bounds are kept, so the fade-out still has a box after the
            // supplier returns null or is cleared.
            if (bounds != null) spotlightBounds = bounds;
            lit = bounds != null;
        }
        float target = lit ? 1 : 0;
        // Linear fade over 0.22 s; at 60 fps, dt/0.22 is about 0.076 per frame, roughly 13 frames.
        float speed = dt <= 0 ? 1 : dt / SPOTLIGHT_SECONDS;
        spotlightAlpha = target > spotlightAlpha ? Math.min(target, spotlightAlpha + speed)
                : Math.max(target, spotlightAlpha - speed);
        if (spotlightAlpha <= 0 || spotlightBounds == null) return;
        // Smoothstep eases the linear alpha so the dimming starts and ends softly.
        float a = spotlightAlpha * spotlightAlpha * (3 - 2 * spotlightAlpha);
        float[] b = spotlightBounds;
        float pad = k * 0.30f;
        float x0 = b[0] - pad;
        float y0 = b[1] - pad;
        float x1 = b[0] + b[2] + pad;
        float y1 = b[1] + b[3] + pad;
        int dim = withAlpha(0x000000, 0.55f * a);
        // Top and bottom bands span the full width, while left and right span only the box's rows,
        // so no area is dimmed twice. fillRect drops bands of non-positive size when the box
        // reaches an edge.
        fillRect(graphics, 0, 0, sw, y0, dim);        // top
        fillRect(graphics, 0, y1, sw, sh - y1, dim);  // bottom
        fillRect(graphics, 0, y0, x0, y1 - y0, dim);  // left
        fillRect(graphics, x1, y0, sw - x1, y1 - y0, dim); // right
        shape.setRadius(k * 0.15f).setStroke(k * 0.07f)
                .setColor(0x00000000).setBorderColor(withAlpha(0xFFFFFF, 0.75f * a));
        graphics.drawTexture(shape, x0, y0, x1 - x0, y1 - y0);
    }

    private static void fillRect(GUIContext graphics, float x, float y, float w, float h, int color) {
        if (w <= 0 || h <= 0) return;
        graphics.fill(RenderPipelines.GUI, x, y, x + w, y + h, color, color, color, color);
    }

    /** The banner at the foot of the region, clear of the key flow. */
    private void drawCaption(GUIContext graphics, float u, float dt) {
        // Caption fades take 0.15 s.
        float speed = dt <= 0 ? 1 : dt / 0.15f;
        String text;
        if (caption != null) {
            captionAlpha = Math.min(1, captionAlpha + speed);
            text = caption;
        } else if (fadingCaption != null) {
            captionAlpha = Math.max(0, captionAlpha - speed);
            // Once fully faded, the old caption is dropped and nothing is drawn.
            if (captionAlpha <= 0) {
                fadingCaption = null;
                return;
            }
            text = fadingCaption;
        } else {
            return;
        }
        var font = LDFonts.font();
        float h = u * 1.3f;
        float scale = u * 0.62f / font.lineHeight;
        float pad = u * 0.5f;
        float width = font.width(text) * scale;
        float maxWidth = regionWidth * 0.92f - pad * 2;
        // Over-long text is shrunk to fit rather than wrapped. Width 300 against maxWidth 200
        // multiplies scale by 2/3.
        if (width > maxWidth) {
            scale *= maxWidth / width;
            width = maxWidth;
        }
        float panelW = width + pad * 2;
        // With keys shown, the banner sits above the key row: keys occupy 1.5u to 0.5u above the
        // foot, and the banner ends at 1.75u, leaving a 0.25u gap.
        float baseline = regionY + regionHeight - (showKeys ? u * 1.75f : u * 0.5f);
        float x = regionX + (regionWidth - panelW) / 2f;
        float y = baseline - h;
        shape.setRadius(u * 0.25f).setStroke(0).setColor(withAlpha(0x101216, 0.85f * captionAlpha));
        graphics.drawTexture(shape, x, y, panelW, h);
        // The panel keeps fading, but nearly invisible text is skipped.
        if (captionAlpha < 0.03f) return;
        var pose = graphics.pose;
        pose.pushPose();
        // Vertically center the (possibly shrunk) text in the banner.
        pose.translate(x + pad, y + (h - font.lineHeight * scale) / 2 + scale);
        pose.scale(scale, scale);
        LDFonts.drawText(graphics, font, Component.literal(text), 0, 0,
                withAlpha(0xFFFFFF, captionAlpha), false);
        pose.popPose();
    }

    private void drawCursor(GUIContext graphics, double guiScale, float k) {
        float x = driver.cursorX();
        float y = driver.cursorY();
        // Negative coordinates mean the driver has no cursor position.
        if (x < 0 || y < 0) return;
        // I-beam over text inputs, arrow elsewhere; sprites are cached at the current on-screen size.
        CursorSprite sprite = overTextInput(x, y) ? ibeam : arrow;
        // With k = 10 and guiScale 2, this gives 14 physical pixels.
        int targetPx = Math.round(k * 0.7f * (float) guiScale); // on-screen cursor height
        sprite.ensure(targetPx);
        double shown = buttonsDown != 0 ? 0.88 : 1.0; // slight press squeeze
        // ensure rasterizes at twice the shown pixel height, so dividing by guiScale and by 2 maps
        // texels back to GUI units.
        float scale = (float) (shown / guiScale / 2.0); // raster texels -> GUI points
        var pose = graphics.pose;
        pose.pushPose();
        pose.translate(x, y);
        pose.scale(scale, scale);
        // Shifts the sprite so its hotspot, not its corner, lands on the cursor point.
        pose.translate(-sprite.tipX, -sprite.tipY);
        graphics.blit(RenderPipelines.GUI_TEXTURED, sprite.location, 0, 0,
                sprite.width, sprite.height, 0, 0, 1, 1, 0xFFFFFFFF);
        pose.popPose();
    }

    private static boolean overTextInput(float x, float y) {
        var ui = ModularUIClientAccess.of(Minecraft.getInstance().gui.screen());
        if (ui == null) return false;
        UIElement node = ui.hitTestAtScreen(x, y);
        // Checks the hit element and up to three ancestors, so inner parts of a text input still
        // show the I-beam.
        for (int depth = 0; node != null && depth < 4; depth++, node = node.getParent()) {
            if (node instanceof TextField || node instanceof TextArea || node instanceof CodeEditor) {
                return true;
            }
        }
        return false;
    }

    private void drawRipples(GUIContext graphics, float k, long now) {
        // Ripples older than 420 ms are removed before drawing.
        ripples.removeIf(r -> now - r.startedAt >= RIPPLE_NANOS);
        for (Ripple r : ripples) {
            float p = (now - r.startedAt) / (float) RIPPLE_NANOS;
            // Cubic ease-out: at p = 0.5 the ring has already covered 0.875 of its growth.
            float expand = 1 - (1 - p) * (1 - p) * (1 - p); // ease out
            // Button 1 and button 2 get their own colours; every other button shares the default.
            int color = switch (r.button) {
                case 1 -> 0xFFA94D;
                case 2 -> 0x8BE38B;
                default -> 0x62B0FF;
            };
            if (p < 0.5f) { // quick flash at the impact point, early in the life
                float flash = k * 0.32f;
                shape.setRadius(flash).setStroke(0).setColor(withAlpha(color, 0.55f * (1 - p / 0.5f)));
                graphics.drawTexture(shape, r.x - flash, r.y - flash, flash * 2, flash * 2);
            }
            float radius = k * (0.25f + 0.60f * expand);
            shape.setRadius(radius).setStroke(k * 0.11f)
                    .setColor(0x00000000).setBorderColor(withAlpha(color, (float) Math.pow(1 - p, 1.3)));
            graphics.drawTexture(shape, r.x - radius, r.y - radius, radius * 2, radius * 2);
        }
    }

    /** The keypress pill flow at the foot of the region. */
    private void drawKeys(GUIContext graphics, float u, long now, float dt) {
        var visible = keys.visible(now);
        if (visible.isEmpty()) return;
        var font = LDFonts.font();
        float scale = u * 0.5f / font.lineHeight; // em units -> GUI points
        float padX = u * 0.42f;
        float gap = u * 0.25f;
        float y = regionY + regionHeight - u * 1.5f;
        float[] widths = new float[visible.size()];
        float total = gap * (visible.size() - 1);
        for (int i = 0; i < visible.size(); i++) {
            widths[i] = font.width(visible.get(i).text()) * scale + padX * 2;
            total += widths[i];
        }
        // Frame-rate independent exponential approach with a 0.07 s time constant. At dt = 1/60
        // about 21% of the gap closes per frame.
        float smooth = dt <= 0 ? 1 : (float) (1 - Math.exp(-dt / 0.07));
        float x = regionX + (regionWidth - total) / 2f;
        for (int i = 0; i < visible.size(); i++) {
            KeyDisplay.Key key = visible.get(i);
            // Glide toward the centered target slot.
            key.x = Float.isNaN(key.x) ? x : key.x + (x - key.x) * smooth;
            x += widths[i] + gap; // slots keep their width: fading pills never resize the row
            float alpha = key.alpha(now);
            if (alpha <= 0.02f) continue;
            float enter = key.appear(now);
            float eased = 0.85f + 0.15f * (1 - (1 - enter) * (1 - enter)); // pop in 0.85 -> 1
            var pose = graphics.pose;
            pose.pushPose();
            pose.translate(key.x + widths[i] / 2f, y + u / 2f);
            pose.scale(eased, eased);
            shape.setRadius(u * 0.28f).setStroke(u * 0.03f)
                    .setColor(withAlpha(0x181A1F, 0.88f * alpha)).setBorderColor(withAlpha(0xFFFFFF, 0.22f * alpha));
            graphics.drawTexture(shape, -widths[i] / 2f, -u / 2f, widths[i], u);
            pose.translate(-widths[i] / 2f + padX, -font.lineHeight * scale / 2 + scale);
            pose.scale(scale, scale);
            LDFonts.drawText(graphics, font, Component.literal(key.text()), 0, 0,
                    withAlpha(0xFFFFFF, alpha), false);
            pose.popPose();
        }
    }

    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped to [0, 1] before scaling; 0.5 becomes 128.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * One cursor shape rasterized lazily into a texture: a white fill, a dark outline and a soft
     * drop shadow, in grey-scale with alpha.
     */
    private static final class CursorSprite {
        private final Identifier location;
        private final boolean beam;
        private int heightPx = -1;
        private int width;
        private int height;
        private float tipX;
        private float tipY;

        private CursorSprite(Identifier location, boolean beam) {
            this.location = location;
            this.beam = beam;
        }

        /** (Re)rasterizes for the current on-screen height when it changed since the last upload. */
        private void ensure(int shownHeightPx) {
            // Never rasterized below 16 px shown. A 14 px request becomes a 32-texel raster.
            int px = Math.max(16, shownHeightPx) * 2; // rasterized at twice the shown height
            // Re-rasterizes only when the size changes; registering under the same location
            // replaces the earlier texture.
            if (px == heightPx) return;
            heightPx = px;
            var image = rasterize(px);
            width = image.getWidth();
            height = image.getHeight();
            Minecraft.getInstance().getTextureManager().register(location, new LinearTexture(location, image));
        }

        private void release() {
            // A positive heightPx means a texture is registered under this location.
            if (heightPx > 0) {
                Minecraft.getInstance().getTextureManager().release(location);
                heightPx = -1;
            }
        }

        private NativeImage rasterize(int rasterHeight) {
            float shapeHeight = beam ? IBEAM_HEIGHT : ARROW_HEIGHT;
            float shapeWidth = beam ? 5.2f : 11.3f;
            float k = rasterHeight / shapeHeight;
            float outline = beam ? 0.90f : 1.15f;
            // The margin leaves room for the outline and the offset shadow, so neither is clipped
            // at the image edge.
            float pad = (outline + 2.4f) * k; // outline + shadow spread, in texels
            int imageWidth = (int) Math.ceil(shapeWidth * k + pad * 2);
            int imageHeight = (int) Math.ceil(shapeHeight * k + pad * 2);
            // The arrow's hotspot is its tip at the top-left margin; the I-beam boxes are centred
            // on the origin, so its hotspot is the image centre.
            tipX = beam ? pad + shapeWidth * k / 2f : pad;
            tipY = beam ? pad + shapeHeight * k / 2f : pad;
            var image = new NativeImage(imageWidth, imageHeight, true);
            float pixel = 1f / k; // one texel in em units
            for (int py = 0; py < imageHeight; py++) {
                for (int px = 0; px < imageWidth; px++) {
                    float ux = (px + 0.5f - tipX) / k;
                    float uy = (py + 0.5f - tipY) / k;
                    float d = distance(ux, uy);
                    // Coverage of the shape plus outline, with a one-texel anti-aliasing ramp;
                    // fill is the coverage of the interior alone.
                    float alpha = clamp01((outline - d) / pixel + 0.5f);
                    float fill = clamp01(-d / pixel + 0.5f);
                    // Shadow is the same shape shifted 0.5 right and 0.9 down, fading out between
                    // outline - 0.6 and outline + 1.4.
                    float shadow = 0.38f * smoothstep(outline + 1.4f, outline - 0.6f,
                            distance(ux - 0.5f, uy - 0.9f));
                    // Composites the outlined shape over the shadow, with straight rather than
                    // premultiplied grey.
                    float combined = alpha + shadow * (1 - alpha);
                    // Divides by combined alpha to un-premultiply: fill gives white, outline only
                    // gives black. The guard avoids division by zero where nothing is covered.
                    int grey = combined <= 0 ? 0 : Math.round(255 * fill * alpha / combined);
                    int a = Math.round(combined * 255);
                    // All three colour channels are equal, so the channel byte order of the packed
                    // value does not matter.
                    image.setPixel(px, py, (a << 24) | (grey << 16) | (grey << 8) | grey);
                }
            }
            return image;
        }

        /** Signed distance to the cursor outline in its em units: negative inside. */
        private float distance(float x, float y) {
            return beam ? beamDistance(x, y) : arrowDistance(x, y);
        }
    }

    /** Signed distance to the arrow silhouette: negative inside. */
    private static float arrowDistance(float x, float y) {
        float best = Float.MAX_VALUE;
        boolean inside = false;
        int n = ARROW.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float ax = ARROW[j * 2], ay = ARROW[j * 2 + 1];
            float bx = ARROW[i * 2], by = ARROW[i * 2 + 1];
            // Even-odd crossing test. The first condition ensures ay != by before dividing.
            if ((by > y) != (ay > y) && x < (ax - bx) * (y - by) / (ay - by) + bx) inside = !inside;
            float ex = bx - ax, ey = by - ay;
            // Projects the point onto the edge, clamped to the segment's ends.
            float t = clamp01(((x - ax) * ex + (y - ay) * ey) / (ex * ex + ey * ey));
            float dx = x - ax - ex * t;
            float dy = y - ay - ey * t;
            best = Math.min(best, dx * dx + dy * dy);
        }
        float distance = (float) Math.sqrt(best);
        return inside ? -distance : distance;
    }

    /** Signed distance to the union-of-boxes I-beam silhouette: negative inside. */
    private static float beamDistance(float x, float y) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i < IBEAM.length; i += 4) {
            float dx = Math.abs(x - IBEAM[i]) - IBEAM[i + 2];
            float dy = Math.abs(y - IBEAM[i + 1]) - IBEAM[i + 3];
            float outside = (float) Math.hypot(Math.max(dx, 0), Math.max(dy, 0));
            // Signed distance to one box. The minimum over all boxes forms their union: exact
            // outside, approximate inside.
            best = Math.min(best, outside + Math.min(Math.max(dx, dy), 0));
        }
        return best;
    }

    private static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    /** A DynamicTexture sampled with linear filtering and clamped edges. */
    private static final class LinearTexture extends DynamicTexture {
        private LinearTexture(Identifier location, NativeImage image) {
            super(location::toString, image);
            // Clamped edges keep linear filtering from blending in texels from the opposite
            // border.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    @Override
    public void close() {
        arrow.release();
        ibeam.release();
        // renderer is nulled after closing, so calling close() twice does not close it again.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }
}
