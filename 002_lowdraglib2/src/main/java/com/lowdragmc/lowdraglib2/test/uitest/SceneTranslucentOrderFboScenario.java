/*
 * Reruns the translucent-order script unchanged except for scene creation, which goes through the
 * three-argument createScene.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

import net.minecraft.world.level.Level;

/**
 * {@link SceneTranslucentOrderScenario} through the framebuffer renderer.
 */
@LDLRegisterClient(name = "scene_translucent_order_fbo", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderFboScenario extends SceneTranslucentOrderScenario {

    @Override
    protected Scene createScene(Scene scene, Level world) {
        // Passes true and null; the returned Scene then gets the rendered core in the inherited
        // buildUI.
        return scene.createScene(world, true, null);
    }
}
