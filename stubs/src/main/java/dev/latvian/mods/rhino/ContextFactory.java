// Stand-in for Rhino's context factory: owns one top-level scope and enters contexts on it.
package dev.latvian.mods.rhino;

import net.neoforged.fml.ModList;

public class ContextFactory {
    static {
        // Without kubejs in the mod list its jar is not there: the class cannot be loaded.
        if (!ModList.get().isLoaded("kubejs")) {
            throw new NoClassDefFoundError("dev/latvian/mods/rhino/ContextFactory: kubejs is not installed");
        }
    }

    private final Scriptable topLevelScope = new ScriptableObject();

    public ContextFactory() {
    }

    public Context enter() {
        return new Context(this, topLevelScope);
    }
}
