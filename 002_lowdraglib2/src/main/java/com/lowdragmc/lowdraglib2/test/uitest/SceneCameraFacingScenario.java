/*
 * Drives a one-snowball scene through three checks. First, the camera forward vector captured
 * during submit must match the renderer's eye-to-look-at direction. Second, the centre of the
 * scene must hold pixels other than the background. Third, switching to item lighting must change
 * those pixels. buildUI builds the dummy world and the scene, installs an after-submit hook that
 * writes the forward vector to the context, and stores the scene there; each step reads the scene
 * back through scene(ctx).
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.SceneLighting;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.TrackedDummyWorld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Checks that the camera state handed to the submit phase faces the way the scene looks, that a
 * camera-facing entity (a snowball) is drawn, and that the scene's lighting setting reaches the
 * renderer.
 */
@LDLRegisterClient(name = "scene_camera_facing", group = "ldlib2", registry = "ldlib2:ui_scenario",
        environment = RegistrationEnvironment.DEV_ONLY)
public class SceneCameraFacingScenario implements UIScenario {

    /**
     * Context keys: SCENE holds the Scene, FACING the last forward vector from the hook, and
     * LEVEL_LIT the centre sample taken before the lighting change.
     */
    private static final String SCENE = "scene";
    private static final String FACING = "facing";
    private static final String LEVEL_LIT = "level_lit";

    /**
     * Fills the root behind the scene and is also the colour the 'something is drawn' check
     * measures against, so changing one changes what that check means.
     */
    private static final int BACKGROUND = 0xFF303030;

    @Override
    public void configure(ScenarioOptions options) {
        // The gui scale also scales the window-pixel position that ScenePixels.centre samples.
        options.defaultSettleMs(60).tags("scene", "rendering").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The layout wait has to pass first because the centre sample is computed from the scene's
        // position and size.
        s.openModularUI("a scene with a snowball", SceneCameraFacingScenario::buildUI)
                .awaitScreen(ModularUIScreen.class)
                .awaitModularUI()
                .waitUntil("the scene has laid out", ctx -> scene(ctx).getSizeWidth() > 0)
                .step("look along the X axis", ctx -> scene(ctx).setCameraYawAndPitch(0, 10))
                .frames(10)
                .screenshot("01_snowball_side_on")
                .step("the submit phase faces the way the scene looks", ctx -> {
                    // The forward vector recorded by the after-submit hook in buildUI.
                    var facing = (float[]) ctx.get(FACING);
                    // Null means the after-submit hook has not run yet, and the array is indexed
                    // just below.
                    ctx.require("the scene submitted a frame", facing != null);

                    var renderer = (WorldSceneRenderer) scene(ctx).getRenderer();
                    var view = new Vector3f(renderer.getLookAt()).sub(renderer.getEyePos()).normalize();
                    var forward = new Vector3f(facing[0], facing[1], facing[2]);
                    // For unit vectors, a dot above 0.99 means an angle under about 8 degrees; a
                    // camera facing backwards would give about -1.
                    var dot = forward.dot(view);

                    ctx.check("the camera state's forward is the view direction", dot > 0.99f,
                            "> 0.99", dot + " (forward " + forward + ", view " + view + ")");
                })
                .step("the snowball faces the camera", ctx -> {
                    // This sample, taken under the default level lighting, is kept so the last
                    // step can compare against it.
                    var pixels = ScenePixels.centre(scene(ctx));
                    ctx.put(LEVEL_LIT, pixels);
                    // Over the 31 by 31 sample of 961 pixels, the 0.1 threshold needs at least 97
                    // pixels differing from BACKGROUND by more than the tolerance.
                    var drawn = ScenePixels.notColour(pixels, BACKGROUND);

                    ctx.check("something is drawn at the snowball", drawn > 0.1f,
                            "> 0.1 of the pixels", drawn);
                })
                .step("light the scene as an item in a GUI", ctx -> scene(ctx).setLighting(SceneLighting.ITEMS_3D))
                .frames(5)
                .step("the snowball is shaded differently", ctx -> {
                    // Compared pixel by pixel; more than 0.05 of 961 pixels means at least 49 must
                    // change.
                    var changed = ScenePixels.changed(ctx.get(LEVEL_LIT), ScenePixels.centre(scene(ctx)));

                    // Compared against the sample taken under the level lighting.
                    ctx.check("the lighting setting reached the renderer", changed > 0.05f,
                            "> 0.05 of the pixels", changed);
                })
                .closeScreen();
    }

    private static ModularUI buildUI(TestContext ctx) {
        var world = new TrackedDummyWorld();
        // create can return null; then no snowball is added, and the drawn check fails later
        // instead of this method throwing.
        var snowball = EntityTypes.SNOWBALL.create(world, EntitySpawnReason.COMMAND);
        if (snowball != null) {
            // Centred in the origin block and held still.
            snowball.setPos(0.5, 0.5, 0.5);
            // No gravity and zero motion keep the snowball at the block centre through the frames
            // waited before sampling.
            snowball.setNoGravity(true);
            snowball.setDeltaMovement(Vec3.ZERO);
            world.addEntity(snowball);
        }

        var scene = new Scene();
        scene.layout(layout -> layout.width(160).height(160));
        scene.createScene(world).setRenderedCore(List.of(BlockPos.ZERO));
        WorldSceneRenderer renderer = (WorldSceneRenderer) scene.getRenderer();
        // The hook overwrites FACING each time it is called, so the check step reads the vector
        // from the latest submitted frame.
        renderer.setAfterBuiltinSubmit(submit -> {
            // The camera looks down -Z in its own space; rotate that into world space.
            var forward = submit.cameraState().orientation.transform(new Vector3f(0, 0, -1));
            ctx.put(FACING, new float[]{forward.x, forward.y, forward.z});
        });

        // Stored before returning so that each step's scene(ctx) finds this element.
        ctx.put(SCENE, scene);

        var root = new UIElement()
                .layout(layout -> layout.paddingAll(10))
                .addChildren(scene)
                .style(style -> style.backgroundTexture(new ColorRectTexture(BACKGROUND)));
        return new ModularUI(UI.of(root), ctx.player());
    }

    private static Scene scene(TestContext ctx) {
        return ctx.get(SCENE);
    }
}
