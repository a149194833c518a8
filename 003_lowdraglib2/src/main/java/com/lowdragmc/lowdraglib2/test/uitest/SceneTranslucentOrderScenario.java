/*
 * Builds a 3×3×3 shell of red stained glass around an empty centre in a dummy world, shows it in a
 * Scene, and samples the centre pixels in three states. The states are the empty shell, the shell
 * with a chest at its centre, and the chest with the glass removed. After each world change, the
 * steps wait for the scene's cache to recompile before sampling, and each comparison needs over a
 * quarter of the pixels to differ. The option value comes from improvedTransparency(), so
 * subclasses rerun the same steps with OIT on; the scene and the world reach the steps through the
 * test context.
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
 * A red stained glass shell, sampled at its centre while empty, with a chest inside, and with the glass
 * taken away around the chest. Each step has to change the picture: the chest shows through the glass,
 * and the glass is drawn in front of it.
 *
 * <p>The improved transparency option is set from {@link #improvedTransparency()} for the run and
 * restored in the teardown.</p>
 */
@LDLRegisterClient(name = "scene_translucent_order", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderScenario implements UIScenario {

    private static final String SCENE = "scene";
    private static final String WORLD = "world";
    private static final String GLASS_ONLY = "glass_only";
    private static final String CHEST_IN_GLASS = "chest_in_glass";
    private static final String IMPROVED_TRANSPARENCY = "improved_transparency";
    /**
     * The one position in the shell left empty, later filled with the chest.
     */
    private static final BlockPos CENTER = BlockPos.ZERO;

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(60).tags("scene", "rendering").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // Read once while the steps are defined, so the step names and the expected drawing mode
        // are fixed for the whole run.
        var oit = improvedTransparency();
        s.step("improved transparency " + (oit ? "on" : "off"), ctx -> {
                    var option = ctx.mc().options.improvedTransparency();
                    // The previous value is saved before it is overwritten, for the teardown.
                    ctx.put(IMPROVED_TRANSPARENCY, option.get());
                    option.set(oit);
                }).frames(2)
                .openModularUI("a scene of a stained glass shell", this::buildUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the scene has laid out", ctx -> scene(ctx).getSizeWidth() > 0)
                .frames(10)
                .step("the scene is drawn " + (oit ? "with" : "without") + " the OIT phases",
                        ctx -> ctx.check("drawn with improved transparency: " + oit,
                                renderer(ctx).isDrawingWithOit() == oit))
                .step("sample the empty shell", ctx -> ctx.put(GLASS_ONLY, ScenePixels.centre(scene(ctx))))
                .step("put a chest inside", ctx -> {
                    var world = (TrackedDummyWorld) ctx.get(WORLD);
                    // The world is changed in place; the scene only shows the change after its
                    // compiled cache is rebuilt.
                    world.setBlockAndUpdate(CENTER, Blocks.CHEST.defaultBlockState());
                    // rebuild the scene's compiled cache
                    scene(ctx).needCompileCache();
                })
                .frames(10)
                .waitUntil("the scene has compiled", ctx -> !renderer(ctx).isCompiling())
                .frames(5)
                .screenshot("01_chest_in_glass")
                .step("the chest shows through the glass", ctx -> {
                    var withChest = ScenePixels.centre(scene(ctx));
                    ctx.put(CHEST_IN_GLASS, withChest);
                    // Compared against the empty-shell sample taken before the chest was placed.
                    checkDiffers(ctx, "the centre changes once the chest is in", ctx.get(GLASS_ONLY), withChest);
                })
                .step("take the glass away", ctx -> {
                    var world = (TrackedDummyWorld) ctx.get(WORLD);
                    // betweenClosed from -1 to 1 on each axis visits 27 positions; all but the
                    // centre, 26 of them, become air, leaving the chest bare.
                    for (var pos : BlockPos.betweenClosed(-1, -1, -1, 1, 1, 1)) {
                        if (!pos.equals(CENTER)) {
                            world.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                        }
                    }
                    // The same rebuild as after placing the chest, followed by the same compile
                    // wait.
                    scene(ctx).needCompileCache();
                })
                .frames(10)
                .waitUntil("the scene has compiled", ctx -> !renderer(ctx).isCompiling())
                .frames(5)
                .step("the glass was in front of the chest", ctx -> checkDiffers(ctx,
                        "the bare chest looks different from the chest behind glass",
                        ctx.get(CHEST_IN_GLASS), ScenePixels.centre(scene(ctx))))
                .closeScreen()
                .teardown("improved transparency back", ctx -> {
                    // Null if the first step never ran; in that case the option is not touched.
                    Boolean original = ctx.get(IMPROVED_TRANSPARENCY);
                    if (original != null) {
                        ctx.mc().options.improvedTransparency().set(original);
                    }
                });
    }

    /** The value the improved transparency option is set to for the run; off by default. */
    protected boolean improvedTransparency() {
        // Subclasses override this to return true.
        return false;
    }

    /** Checks that over a quarter of the pixels changed between {@code a} and {@code b}. */
    private static void checkDiffers(TestContext ctx, String description, int[] a, int[] b) {
        var changed = ScenePixels.changed(a, b);
        // The comparison is strict: a fraction of 0.3 passes and exactly 0.25 fails.
        ctx.check(description, changed > 0.25F, "> 0.25 of the pixels changed", changed);
    }

    /** Creates the scene over {@code world}; subclasses may set it up differently. */
    protected Scene createScene(Scene scene, Level world) {
        // Returns the created scene, on which buildUI then sets the rendered positions.
        return scene.createScene(world);
    }

    private ModularUI buildUI(TestContext ctx) {
        var world = new TrackedDummyWorld();
        var shell = new ArrayList<BlockPos>();
        // All 27 positions go into the rendered list, including the centre even though it stays
        // empty here, so the chest placed there later is already covered; glass is set on the
        // other 26.
        for (var x = -1; x <= 1; x++) {
            for (var y = -1; y <= 1; y++) {
                for (var z = -1; z <= 1; z++) {
                    var pos = new BlockPos(x, y, z);
                    shell.add(pos);
                    if (!pos.equals(CENTER)) {
                        world.setBlockAndUpdate(pos, Blocks.STAINED_GLASS.red().defaultBlockState());
                    }
                }
            }
        }

        var scene = new Scene();
        scene.layout(layout -> layout.width(160).height(160));
        createScene(scene, world).setRenderedCore(shell);
        ctx.put(SCENE, scene);
        // The world is stored so later steps can place and remove blocks in it.
        ctx.put(WORLD, world);

        var root = new UIElement()
                .layout(layout -> layout.paddingAll(10))
                .addChildren(scene)
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xff303030)));
        return new ModularUI(UI.of(root), ctx.player());
    }

    private static Scene scene(TestContext ctx) {
        return ctx.get(SCENE);
    }

    /**
     * Cast because the steps call isDrawingWithOit and isCompiling, which are WorldSceneRenderer
     * methods.
     */
    private static WorldSceneRenderer renderer(TestContext ctx) {
        return (WorldSceneRenderer) scene(ctx).getRenderer();
    }
}
