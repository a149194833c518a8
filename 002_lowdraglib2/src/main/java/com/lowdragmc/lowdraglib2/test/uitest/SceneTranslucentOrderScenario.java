/*
 * Builds a 3 by 3 by 3 shell of red stained glass around an empty origin block and checks it
 * through centre pixel samples. A chest placed inside must change the view, and removing the glass
 * must change it again. The world and scene are kept in the context so later steps can edit blocks
 * and read pixels. After each edit, needCompileCache is called and the steps wait for the renderer
 * to stop compiling before sampling. Subclasses reuse the whole script and change only
 * createScene.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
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
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * A chest inside a shell of red stained glass: the chest must show through the glass, and the
 * chest behind glass must look different from the bare chest once the glass is removed.
 */
@LDLRegisterClient(name = "scene_translucent_order", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderScenario implements UIScenario {

    /**
     * Context keys: the Scene, the TrackedDummyWorld edited by later steps, and the two centre
     * samples compared by checkDiffers.
     */
    private static final String SCENE = "scene";
    private static final String WORLD = "world";
    private static final String GLASS_ONLY = "glass_only";
    private static final String CHEST_IN_GLASS = "chest_in_glass";

    private static final BlockPos CENTER = BlockPos.ZERO;

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60).tags("scene", "rendering").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // A bound method reference rather than a static one, so a subclass's createScene override
        // is used.
        s.openModularUI("a scene of a stained glass shell", this::buildUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the scene has laid out", ctx -> scene(ctx).getSizeWidth() > 0)
                .frames(10)
                // A baseline to compare the chest-in-glass sample against.
                .step("sample the empty shell", ctx -> ctx.put(GLASS_ONLY, ScenePixels.centre(scene(ctx))))
                .step("put a chest inside", ctx -> {
                    var world = (TrackedDummyWorld) ctx.get(WORLD);
                    // The centre was left empty, so the chest fills the only gap in the shell.
                    world.setBlockAndUpdate(CENTER, Blocks.CHEST.defaultBlockState());
                    // Marks the scene for recompilation so the block change gets drawn; the waits
                    // below hold the steps until compiling has finished.
                    scene(ctx).needCompileCache();
                })
                .frames(10)
                .waitUntil("the scene has compiled", ctx -> !renderer(ctx).isCompiling())
                .frames(5)
                .screenshot("01_chest_in_glass")
                .step("the chest shows through the glass", ctx -> {
                    var sample = ScenePixels.centre(scene(ctx));
                    ctx.put(CHEST_IN_GLASS, sample);
                    checkDiffers(ctx, "the centre changes once the chest is in", ctx.get(GLASS_ONLY), sample);
                })
                .step("take the glass away", ctx -> {
                    var world = (TrackedDummyWorld) ctx.get(WORLD);
                    // Walks all 27 positions of the shell; the centre is skipped, so the chest
                    // stays while the 26 glass blocks become air.
                    for (var pos : BlockPos.betweenClosed(-1, -1, -1, 1, 1, 1)) {
                        if (!pos.equals(CENTER)) {
                            world.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        }
                    }
                    scene(ctx).needCompileCache();
                })
                .frames(10)
                .waitUntil("the scene has compiled", ctx -> !renderer(ctx).isCompiling())
                .frames(5)
                .step("the glass was in front of the chest",
                        ctx -> checkDiffers(ctx, "the bare chest looks different from the chest behind glass",
                                ctx.get(CHEST_IN_GLASS), ScenePixels.centre(scene(ctx))))
                .closeScreen();
    }

    private static void checkDiffers(TestContext ctx, String description, int[] a, int[] b) {
        var changed = ScenePixels.changed(a, b);
        // Over the 961-pixel sample, more than 0.25 means at least 241 pixels must differ beyond
        // the tolerance.
        ctx.check(description, changed > 0.25f, "> 0.25 of the pixels changed", changed);
    }

    /**
     * The scene half, for subclasses to override with a different renderer setup while sharing
     * the UI half.
     */
    protected Scene createScene(Scene scene, Level world) {
        // The default setup: plain createScene on the dummy world, whose result buildUI then gives
        // the rendered core.
        return scene.createScene(world);
    }

    private ModularUI buildUI(TestContext ctx) {
        var world = new TrackedDummyWorld();
        var shell = new ArrayList<BlockPos>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    var pos = new BlockPos(x, y, z);
                    shell.add(pos);
                    if (!pos.equals(CENTER)) {
                        // Every position but the centre gets red stained glass, so the centre
                        // stays air until the chest step.
                        world.setBlockAndUpdate(pos, Blocks.STAINED_GLASS.red().defaultBlockState());
                    }
                }
            }
        }

        var scene = new Scene();
        scene.layout(layout -> layout.width(160).height(160));
        // The centre is part of the rendered core so the chest placed later is drawn too.
        createScene(scene, world).setRenderedCore(shell);

        ctx.put(SCENE, scene);
        // Kept so that steps place and remove blocks in the same world the scene renders.
        ctx.put(WORLD, world);

        var root = new UIElement()
                .layout(layout -> layout.paddingAll(10))
                .addChildren(scene)
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF303030)));
        return new ModularUI(UI.of(root), ctx.player());
    }

    private static Scene scene(TestContext ctx) {
        return ctx.get(SCENE);
    }

    private static WorldSceneRenderer renderer(TestContext ctx) {
        // Cast because the waits call isCompiling on WorldSceneRenderer.
        return (WorldSceneRenderer) scene(ctx).getRenderer();
    }
}
