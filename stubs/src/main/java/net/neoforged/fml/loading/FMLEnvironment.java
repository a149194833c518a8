// Stand-in for the loader's environment: whether the game runs from a packaged install or a development setup.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    /** The stand-in game always runs from its build's class folders: a development setup. */
    private static final boolean PRODUCTION = false;

    private FMLEnvironment() {
    }

    public static boolean isProduction() {
        return PRODUCTION;
    }
}
