/*
 * Reruns the translucent-order script with useCacheBuffer applied to the scene before its world is
 * created; all steps and checks are inherited.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

import net.minecraft.world.level.Level;

/**
 * {@link SceneTranslucentOrderScenario} with the scene using the cached buffer.
 */
@LDLRegisterClient(name = "scene_translucent_order_cached", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderCachedScenario extends SceneTranslucentOrderScenario {

    @Override
    protected Scene createScene(Scene scene, Level world) {
        // useCacheBuffer is called first, and createScene is called on the Scene it returns.
        return scene.useCacheBuffer().createScene(world);
    }
}
