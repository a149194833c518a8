// Stand-in for KubeJS's script types: startup, server and client, each with its console and script folder.
package dev.latvian.mods.kubejs.script;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public enum ScriptType {
    STARTUP("startup"),
    SERVER("server"),
    CLIENT("client");

    public final String name;

    ScriptType(String name) {
        this.name = name;
    }

    public ConsoleJS console() {
        return switch (this) {
            case STARTUP -> ConsoleJS.STARTUP;
            case SERVER -> ConsoleJS.SERVER;
            case CLIENT -> ConsoleJS.CLIENT;
        };
    }

    /** The folder name scripts of this type live in, also the prefix of their source names. */
    public String folder() {
        return name + "_scripts";
    }

    public Path path() {
        return FMLPaths.GAMEDIR.get().resolve("kubejs").resolve(folder());
    }
}
