// Stand-in for the loader's environment: the start runs a client, from the project's own classes, not a production install.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static boolean isProduction() {
        return false;
    }
}
