package com.lowdragmc.lowdraglib2;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * What the library asks of the platform it runs on: its registries, its game folder, its kind of install.
 */
public final class Platform {
    @Nullable
    private static volatile RegistryAccess frozenRegistry;

    private Platform() {
    }

    /** The game's built-in registries, for encoding values when no level's registries are at hand. */
    public static RegistryAccess getFrozenRegistry() {
        RegistryAccess access = frozenRegistry;
        if (access == null) {
            List<Registry<?>> registries = new ArrayList<>();
            BuiltInRegistries.REGISTRY.forEach(registries::add);
            access = new RegistryAccess.ImmutableRegistryAccess(registries);
            frozenRegistry = access;
        }
        return access;
    }

    public static Path getGamePath() {
        return FMLPaths.GAMEDIR.get();
    }

    /** Whether the game runs from a development setup rather than an installed game. */
    public static boolean isDevEnv() {
        return !FMLEnvironment.isProduction();
    }
}
