package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

/**
 * The translucent order scenario with improved transparency on, so the scene is drawn through the
 * OIT phases.
 */
@LDLRegisterClient(name = "scene_translucent_order_oit", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderOitScenario extends SceneTranslucentOrderScenario {

    /**
     * This overrides the base default of off. The base then checks isDrawingWithOit() against this
     * value.
     */
    @Override
    protected boolean improvedTransparency() {
        return true;
    }
}
