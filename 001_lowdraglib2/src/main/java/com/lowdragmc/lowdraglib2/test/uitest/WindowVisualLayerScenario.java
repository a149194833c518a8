/*
 * Checks how translucent and opaque elements render inside a separate OS window's offscreen
 * surface. define runs windowCase twice, with different window sizes and gui scales, and each run
 * first asserts that the surface's gui-scaled width is above or below the game's. Each case then
 * samples the captured surface at the centre of each square and checks the values against fixed
 * ranges. The window and the three square elements are passed between steps through TestContext
 * keys. After both cases, a check requires that OsWindowManager counted no failures, and a
 * teardown closes every host it still lists.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.window.OsWindowHost;
import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.OffscreenSurface;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.uitest.capture.FrameCapture;
import com.mojang.blaze3d.platform.NativeImage;

import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.function.Predicate;

/**
 * Opens a window with two half-transparent white squares and one opaque white square over a
 * black panel, then reads the grey at the centre of each square from the window's surface.
 * <p>
 * It runs twice: once for a window laid out larger than the game at a gui scale of 1, and once
 * for a window laid out smaller than the game at the game's scale.
 */
@LDLRegisterClient(name = "window_visual_layer", registry = "ldlib2:ui_scenario", group = "ldlib2",
        environment = RegistrationEnvironment.DEV_ONLY)
public class WindowVisualLayerScenario implements UIScenario {

    /**
     * Context key for the open window. The three keys below hold the square elements, which
     * square() puts there.
     */
    private static final String WINDOW = "visual_layer_window";

    private static final String NEAR = "translucent_near";
    private static final String FAR = "translucent_far";
    private static final String OPAQUE = "opaque_far";
    /**
     * Side length of each square in gui units, used for both width and height.
     */
    private static final int SQUARE = 40;

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60).tags("window", "rendering").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.group("a window laid out larger than the game, at a gui scale of 1",
                        g -> windowCase(g, "01_larger", 1500, 700, 1, ctx ->
                                WindowVisualLayerScenario.surface(ctx).guiScaledWidth()
                                        > ctx.mc().getWindow().getGuiScaledWidth()))
                .group("a window laid out smaller than the game, at the game's scale",
                        g -> windowCase(g, "02_smaller", 640, 360, -1, ctx ->
                                WindowVisualLayerScenario.surface(ctx).guiScaledWidth()
                                        < ctx.mc().getWindow().getGuiScaledWidth()))

                .check("no window host ever threw while being driven", ctx -> OsWindowManager.totalFailures() == 0)
                // A run that aborts mid-group can leave its window open.
                .teardown("close any window the run left behind", ctx -> {
                    for (OsWindowHost host : OsWindowManager.hosts()) {
                        OsWindowManager.close(host);
                    }
                });
    }

    private static ScenarioBuilder windowCase(ScenarioBuilder g, String label, int width, int height, int guiScale,
                                              Predicate<TestContext> sizedAsMeant) {
        return g.step("open the window", ctx -> {
                    // The root is built inside the step, so square() stores fresh elements for
                    // this case, replacing the ones the previous case left in the context.
                    ModularUIWindow window = new ModularUIWindow(new ModularUI(UI.of(root(ctx))), "Visual layers");
                    window.setGuiScale(guiScale);
                    // require fails the step if open returns false. Both coordinates are passed as
                    // Integer.MIN_VALUE.
                    ctx.require("the window opened", window.open(
                            Integer.MIN_VALUE, Integer.MIN_VALUE, width, height, false));
                    ctx.put(WINDOW, window);
                })
                .frames(30)
                .waitUntil("its UI has laid out", ctx ->
                        WindowVisualLayerScenario.element(ctx, FAR).getSizeWidth() > 0)
                .check("it is laid out at the size the case is about", sizedAsMeant)
                .frames(5)

                .step("compare the squares", ctx -> {
                    UISurface surface = WindowVisualLayerScenario.surface(ctx);
                    // The captured image is closed in finally, so it is released even if sampling
                    // or a check throws.
                    NativeImage frame = FrameCapture.grab(surface.target());
                    try {
                        // All three samples use the surface's own gui scale, so gui positions map
                        // to surface pixels in both cases.
                        int near = centreGrey(frame, element(ctx, NEAR), surface.guiScale());
                        int far = centreGrey(frame, element(ctx, FAR), surface.guiScale());
                        int opaque = centreGrey(frame, element(ctx, OPAQUE), surface.guiScale());

                        // White at full opacity over black should read close to the maximum, hence
                        // above 230. At half opacity it should land near the middle of the range,
                        // so 100..160 is accepted.
                        ctx.check("the opaque square is drawn", opaque > 230,
                                "> 230", opaque);
                        ctx.check("the translucent square near the corner is half white", near > 100 && near < 160,
                                "100..160", near);
                        ctx.check("the translucent square near the right edge is half white", far > 100 && far < 160,
                                "100..160", far);
                    } finally {
                        FrameCapture.closeQuietly(frame);
                    }
                })
                .screenshotSurface(label, WindowVisualLayerScenario::surface)
                .step("close the window", ctx -> OsWindowManager.close(window(ctx)))
                .frames(5);
    }

    private static UIElement root(TestContext ctx) {
        UIElement root = new UIElement();
        root.setId("panel")
                .layout(layout -> {
                    layout.widthPercent(100);
                    layout.heightPercent(100);
                })
                // An opaque black background under the squares.
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF000000)))
                .addChild(square(ctx, NEAR, 10, 10, 0, 0.5f))
                .addChild(square(ctx, FAR, 85, 10, 0, 0.5f))
                // Below the far translucent square, fully opaque.
                .addChild(square(ctx, OPAQUE, 85, 10, 50, 1.0f));
        return root;
    }

    private static UIElement square(TestContext ctx, String key, float xPercent, float y, float yOffset, float opacity) {
        UIElement square = new UIElement();
        square.setId(key)
                .layout(layout -> {
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.leftPercent(xPercent);
                    layout.top(y + yOffset);
                    layout.width(SQUARE);
                    layout.height(SQUARE);
                })
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFFFFFFFF)).opacity(opacity));
        // Stores the element under its key so centreGrey can be given its laid-out position later.
        // Each case's call overwrites the previous one.
        ctx.put(key, square);
        return square;
    }

    /**
     * The second byte of the packed pixel at the middle of {@code element}, with its gui
     * position scaled to surface pixels.
     */
    private static int centreGrey(NativeImage frame, UIElement element, double scale) {
        // The centre in gui units is multiplied by the scale and truncated. For example, position
        // 20, width 40 and scale 2 give (20 + 20) * 2 = 80.
        int x = (int) ((element.getPositionX() + element.getSizeWidth() / 2f) * scale);
        int y = (int) ((element.getPositionY() + element.getSizeHeight() / 2f) * scale);
        return (frame.getPixel(x, y) >> 8) & 0xFF;
    }

    private static ModularUIWindow window(TestContext ctx) {
        return ctx.get(WINDOW);
    }

    private static UIElement element(TestContext ctx, String key) {
        return ctx.get(key);
    }

    private static UISurface surface(TestContext ctx) {
        // Throws instead of returning null, so the size predicate and the sampling step fail with
        // a clear message while the window has no surface yet.
        OffscreenSurface surface = window(ctx).surface();
        if (surface == null) {
            throw new IllegalStateException("The window has no surface yet");
        }
        return surface;
    }
}
