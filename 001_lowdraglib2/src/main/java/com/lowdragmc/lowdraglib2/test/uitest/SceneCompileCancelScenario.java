package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.scene.ISceneBlockRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.uitest.capture.FrameCapture;
import com.lowdragmc.lowdraglib2.utils.data.BlockInfo;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/// Compiling a scene's blocks, and stopping that work part-way.
///
/// A compile can be cut short when the scene is closed under it, or when a new core is pushed
/// over the blocks that are being compiled. These probes slow the compile down on purpose, so
/// there is a real window to cancel it in.
@LDLRegisterClient(name = "scene_compile_cancel", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneCompileCancelScenario implements UIScenario {

    private static final String SCENE = "scene";
    /**
     * The core is a 7 by 7 square, 49 blocks.
     */
    private static final int SIDE = 7;
    /// Spent per block by the slow hook, so the slow compile takes about half a second.
    private static final long BLOCK_COST_NANOS = 10_000_000L;
    /**
     * 49 blocks at BLOCK_COST_NANOS (10 ms) each, so about 490 ms.
     */
    private static final long SLOW_LAYER_MS = 490L;

    /// Blocks the slow hook has passed, counted on the compile thread.
    private static final AtomicInteger SLOW_BLOCKS_DONE = new AtomicInteger();

    /**
     * Written from compile threads and read on the render thread, so it is a concurrent list.
     */
    private final List<Throwable> threadFailures = new CopyOnWriteArrayList<>();
    @Nullable
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60).tags("scene").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // An error on a compile thread never reaches a step, so collect it through the default
        // uncaught exception handler.
        s.step("record what background threads throw", ctx -> {
            // Cleared so failures from an earlier run don't carry over.
            threadFailures.clear();
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                threadFailures.add(error);
                // Still passed on to the earlier handler, so its handling is not lost while this
                // one collects.
                if (previousHandler != null) previousHandler.uncaughtException(thread, error);
            });
        })

                .group("closing the scene mid-compile", g -> {
                    // Returns once at least 3 slow blocks are done, so the close lands inside the
                    // compile.
                    openSlowScene(g);
                    // Close, then wait past the whole slow compile: if the work ignored the
                    // cancellation, its exception surfaces here.
                    g.closeScreen()
                            .waitMs(SLOW_LAYER_MS + 1000)
                            .step("the compile thread threw nothing", this::checkNoThreadFailures);
                })

                .group("replacing the blocks mid-compile", g -> {
                    // Same start as the close case. Here the compile is cut short by new blocks
                    // instead.
                    openSlowScene(g);
                    // The same blocks without the hook, pushed over the compile in progress.
                    g.step("swap in the same blocks without the slow hook", ctx -> scene(ctx).setRenderedCore(blocks(), null))
                            .frames(3)
                            .waitUntil("the new compile finished",
                                    ctx -> !renderer(ctx).isCompiling())
                            // Past the time the slow compile would have taken.
                            .waitMs(SLOW_LAYER_MS + 500)
                            .frames(3)
                            .step("the scene draws", SceneCompileCancelScenario::checkDraws)
                            .step("the compile thread threw nothing", this::checkNoThreadFailures)
                            .closeScreen();
                })

                .group("a compile left alone still finishes", g -> g
                        .openModularUI("scene", ctx -> sceneUI(ctx, null, false))
                        .awaitScreen(ModularUIScreen.class).awaitModularUI()
                        .frames(3)
                        // Waited for rather than timed.
                        .waitUntil("the compile finished", ctx -> !renderer(ctx).isCompiling())
                        .frames(5)
                        .step("the scene draws", SceneCompileCancelScenario::checkDraws)
                        .screenshot("compiled_scene")
                        .closeScreen())

                // The other compile path: on the render thread, one block a frame here.
                .group("a render-thread compile finishes, and can be closed part-way", g -> g
                        .settleMs(0)
                        .openModularUI("sync scene", ctx -> sceneUI(ctx, null, true))
                        .settleMs(0).awaitScreen(ModularUIScreen.class).settleMs(0).awaitModularUI().settleMs(0)
                        .frames(3)
                        .check("it is still compiling a few blocks a frame", ctx -> renderer(ctx).isCompiling())
                        // wait, not settle: 49 blocks at one per frame.
                        .waitUntil("the compile finished", ctx -> !renderer(ctx).isCompiling())
                        .frames(3)
                        .step("the scene draws", SceneCompileCancelScenario::checkDraws)
                        .closeScreen()
                        .settleMs(0)
                        .openModularUI("sync scene", ctx -> sceneUI(ctx, null, true))
                        .settleMs(0).awaitScreen(ModularUIScreen.class).settleMs(0).awaitModularUI().settleMs(0)
                        .frames(3)
                        .check("it is part-way through", ctx -> renderer(ctx).isCompiling())
                        .closeScreen()
                        .frames(3))

                .step("nothing was thrown off-thread", this::checkNoThreadFailures)
                .teardown("restore the uncaught exception handler",
                        ctx -> Thread.setDefaultUncaughtExceptionHandler(previousHandler));
    }

    /**
     * slowHook runs when the UI opens and resets the counter then. A count left from an earlier
     * slow scene cannot satisfy this wait.
     */
    private void openSlowScene(ScenarioBuilder g) {
        g.openModularUI("slow scene", ctx -> sceneUI(ctx, slowHook(), false))
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                // Wait until the compile has actually started on its blocks.
                .waitUntil("the compile is a few blocks into its group",
                        ctx -> SLOW_BLOCKS_DONE.get() >= 3);
    }

    /**
     * Only the first failure is attached, but any failure fails the check.
     */
    private void checkNoThreadFailures(TestContext ctx) {
        if (!threadFailures.isEmpty()) {
            ctx.attach("thread_failure", threadFailures.getFirst().toString());
        }
        ctx.check("no uncaught exception off the render thread", threadFailures.isEmpty());
    }

    /**
     * A new list on each call, covering x and z from 0 to 6 at y 0.
     */
    private static List<BlockPos> blocks() {
        var blocks = new ArrayList<BlockPos>();
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z < SIDE; z++) blocks.add(new BlockPos(x, 0, z));
        }
        return blocks;
    }

    /// Alternating stone and gold per block, because a uniform field makes a smeared frame and a
    /// drawn frame indistinguishable.
    private static ModularUI sceneUI(TestContext ctx, @Nullable ISceneBlockRenderHook hook, boolean syncCompile) {
        var level = new TrackedDummyWorld();
        for (var pos : blocks()) {
            // Coordinates are never negative, so the parity is 0 or 1 and neighbouring blocks
            // always differ.
            level.addBlock(pos, BlockInfo.fromBlock((pos.getX() + pos.getZ()) % 2 == 0 ? Blocks.STONE : Blocks.GOLD_BLOCK));
        }

        var scene = new Scene();
        scene.createScene(level);
        // Render these blocks, through the hook if one is given.
        scene.setRenderedCore(blocks(), hook);
        scene.useCacheBuffer();
        if (syncCompile) {
            // Compile on the render thread.
            scene.syncCompile();
            // One block a frame, so "compiling" stays true long enough to be seen.
            var renderer = (WorldSceneRenderer) scene.getRenderer();
            ctx.require("the scene has a renderer", renderer != null);
            // The sync compile takes 49 frames for 49 blocks, so the part-way check a few frames
            // in still sees it compiling.
            renderer.setSyncCompileMaxBlocksPerFrame(1);
        }
        scene.layout(l -> l.width(200).height(200));
        // Each open overwrites this, so later steps always reach the scene opened last.
        ctx.put(SCENE, scene);

        var root = new UIElement().layout(l -> l.width(220).height(220)).addChild(scene);
        return new ModularUI(UI.of(root), ctx.player());
    }

    private static ISceneBlockRenderHook slowHook() {
        SLOW_BLOCKS_DONE.set(0);
        return new ISceneBlockRenderHook() {
            @Override
            public int getColorMultiplier(Level world, BlockPos pos, BlockState state) {
                // Render-thread calls are neither counted nor slowed. Only compile-thread work
                // moves SLOW_BLOCKS_DONE, and the sync path stays fast.
                if (RenderSystem.isOnRenderThread()) return 0xFFFFFFFF;
                SLOW_BLOCKS_DONE.incrementAndGet();
                // A spin of 10 ms per block. Over 49 blocks this makes up SLOW_LAYER_MS.
                long until = System.nanoTime() + BLOCK_COST_NANOS;
                while (System.nanoTime() < until) Thread.onSpinWait();
                return 0xFFFFFFFF;
            }
        };
    }

    private static Scene scene(TestContext ctx) {
        return ctx.get(SCENE);
    }

    private static WorldSceneRenderer renderer(TestContext ctx) {
        var renderer = (WorldSceneRenderer) scene(ctx).getRenderer();
        ctx.require("the scene has a renderer", renderer != null);
        return renderer;
    }

    private static void checkDraws(TestContext ctx) {
        // The grabbed image is closed in finally, whether or not the check passes.
        var image = FrameCapture.grab();
        try {
            ctx.check("the scene drew its blocks",
                    !isRegionUniform(image, scene(ctx), ctx.mc().getWindow().getGuiScale()));
        } finally {
            FrameCapture.closeQuietly(image);
        }
    }

    /**
     * Converts the element's GUI bounds to pixels and clamps them to the image. It then samples a
     * grid of about 48 by 48 and compares every sample with the first pixel.
     */
    private static boolean isRegionUniform(NativeImage image, UIElement element, double guiScale) {
        int x0 = Math.max(0, (int) (element.getPositionX() * guiScale));
        int y0 = Math.max(0, (int) (element.getPositionY() * guiScale));
        int x1 = Math.min(image.getWidth(), (int) ((element.getPositionX() + element.getSizeWidth()) * guiScale));
        int y1 = Math.min(image.getHeight(), (int) ((element.getPositionY() + element.getSizeHeight()) * guiScale));
        // A region under 2 pixels either way counts as uniform, so checkDraws fails on it.
        if (x1 - x0 < 2 || y1 - y0 < 2) return true;
        int first = image.getPixel(x0, y0);
        // For example, a 200-unit scene at GUI scale 2 is 400 px, giving a step of 8 and 50
        // samples per row.
        int stepX = Math.max(1, (x1 - x0) / 48);
        int stepY = Math.max(1, (y1 - y0) / 48);
        for (int y = y0; y < y1; y += stepY) {
            for (int x = x0; x < x1; x += stepX) {
                if (image.getPixel(x, y) != first) return false;
            }
        }
        return true;
    }
}
