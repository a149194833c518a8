// Stand-in for NeoForge's common hooks: the registries behind a registry-aware format.
package net.neoforged.neoforge.common;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;

public final class CommonHooks {
    private CommonHooks() {
    }

    public static HolderLookup.Provider extractLookupProvider(RegistryOps<?> ops) {
        return ops.lookupProvider();
    }
}
