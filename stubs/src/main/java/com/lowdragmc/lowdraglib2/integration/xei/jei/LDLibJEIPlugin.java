// Stand-in for LDLib2's JEI plugin: the runtime JEI hands it, null until JEI has started.
package com.lowdragmc.lowdraglib2.integration.xei.jei;

import mezz.jei.api.runtime.IJeiRuntime;

import org.jetbrains.annotations.Nullable;

public final class LDLibJEIPlugin {
    @Nullable
    public static IJeiRuntime jeiRuntime;

    private LDLibJEIPlugin() {
    }
}
