/*
 * Checks that a Scene drawn with the improved transparency option goes through the OIT phases and
 * gives nearly the same centre pixels as the classic blend. It also checks that the scene stops
 * using those phases once told not to follow the option. The steps run in order and share state
 * through the test context. The first step saves the option's value, buildUI stores the scene, the
 * classic sample is kept for the later comparison, and the teardown puts the saved value back.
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
import net.minecraft.world.level.block.Blocks;

/**
 * A Scene following {@link net.minecraft.client.Options#improvedTransparency()} draws through the OIT
 * phases with the same pixels as the classic blend, and goes back to the classic blend once it no longer
 * follows the option.
 *
 * <p>The option is restored in the teardown.</p>
 */
@LDLRegisterClient(name = "scene_oit", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneOitScenario implements UIScenario {

    /**
     * Keys into the test context, shared by the steps and buildUI.
     */
    private static final String SCENE = "scene";
    private static final String CLASSIC = "classic";
    private static final String IMPROVED_TRANSPARENCY = "improved_transparency";

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60).tags("scene", "rendering").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        s.step("improved transparency off", ctx -> {
                    var option = ctx.mc().options.improvedTransparency();
                    // The value from before the run is saved first, so the teardown can restore
                    // it.
                    ctx.put(IMPROVED_TRANSPARENCY, option.get());
                    option.set(false);
                }).frames(2)
                .openModularUI("a stained glass block in front of stone", this::buildUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the scene has laid out", ctx -> scene(ctx).getSizeWidth() > 0)
                .frames(10)
                .step("sample it blended classically", ctx -> {
                    // With the option off, the renderer must not be using the OIT path; this
                    // sample is the baseline that the OIT sample is compared against.
                    ctx.check("drawn without the OIT phases",
                            !renderer(ctx).isDrawingWithOit());
                    ctx.put(CLASSIC, ScenePixels.centre(scene(ctx)));
                })
                .step("improved transparency on",
                        ctx -> ctx.mc().options.improvedTransparency().set(true))
                .frames(10)
                .screenshot("oit")
                .step("it looks the same through the OIT phases", ctx -> {
                    ctx.check("drawn with the OIT phases", renderer(ctx).isDrawingWithOit());
                    // The fraction of centre pixels that differ between the classic sample and the
                    // OIT one.
                    var changed = ScenePixels.changed(ctx.get(CLASSIC), ScenePixels.centre(scene(ctx)));
                    // The check passes below 0.02: if the centre held 1000 pixels, at most 19
                    // could differ.
                    ctx.check("the centre matches the classic one", changed < 0.02F,
                            "< 0.02 of the pixels changed", changed);
                })
                .step("not following the option",
                        ctx -> renderer(ctx).setFollowImprovedTransparency(false))
                .frames(5)
                .step("it is blended classically again", ctx ->
                        ctx.check("drawn without the OIT phases", !renderer(ctx).isDrawingWithOit()))
                .closeScreen()
                .teardown("improved transparency back", ctx -> {
                    // Null when the first step never ran, in which case the option is left as it
                    // is.
                    Boolean original = ctx.get(IMPROVED_TRANSPARENCY);
                    if (original != null) {
                        ctx.mc().options.improvedTransparency().set(original);
                    }
                });
    }

    private ModularUI buildUI(TestContext ctx) {
        var world = new TrackedDummyWorld();
        var rendered = new ArrayList<BlockPos>();
        // A 5×5 stone wall at z=0, with x and y each running from -2 to 2, which gives 25
        // positions.
        for (var x = -2; x <= 2; x++) {
            for (var y = -2; y <= 2; y++) {
                var pos = new BlockPos(x, y, 0);
                world.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                rendered.add(pos);
            }
        }
        // a glass block one step off the middle of the stone wall
        var glass = new BlockPos(0, 0, -1);
        // The glass is added to the rendered list as well, making 26 positions.
        world.setBlockAndUpdate(glass, Blocks.STAINED_GLASS.red().defaultBlockState());
        rendered.add(glass);

        var scene = new Scene();
        scene.layout(layout -> layout.width(160).height(160));
        // Only the listed positions are handed to the scene as its rendered set.
        scene.createScene(world).setRenderedCore(rendered);
        // Stored so that the check steps can find the scene and its renderer.
        ctx.put(SCENE, scene);

        var root = new UIElement()
                .layout(layout -> layout.paddingAll(10))
                .addChildren(scene)
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xff303030)));
        return new ModularUI(UI.of(root), ctx.player());
    }

    private static Scene scene(TestContext ctx) {
        return ctx.get(SCENE);
    }

    private static WorldSceneRenderer renderer(TestContext ctx) {
        // Cast because the checks call isDrawingWithOit and setFollowImprovedTransparency, which
        // are WorldSceneRenderer methods.
        return (WorldSceneRenderer) scene(ctx).getRenderer();
    }
}
