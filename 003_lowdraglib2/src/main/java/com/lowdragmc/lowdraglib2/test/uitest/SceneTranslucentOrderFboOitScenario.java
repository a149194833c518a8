/*
 * Reruns the parent scenario with its improvedTransparency hook returning true, registered as a
 * separate dev-only scenario under its own name.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;

@LDLRegisterClient(name = "scene_translucent_order_fbo_oit", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class SceneTranslucentOrderFboOitScenario extends SceneTranslucentOrderFboScenario {

    @Override
    protected boolean improvedTransparency() {
        return true;
    }
}
