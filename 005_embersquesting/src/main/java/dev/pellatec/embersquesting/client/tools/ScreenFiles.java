package dev.pellatec.embersquesting.client.tools;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** Where a resource of the player's folder packs lies on disk, so a tool can write it back. */
public final class ScreenFiles {
    private ScreenFiles() {
    }

    /** The first of the packs holding {@code file} as {@code assets/<namespace>/<path>}; null when none does (a built-in resource). */
    @Nullable
    public static Path find(List<Path> packs, Identifier file) {
        for (Path pack : packs) {
            Path candidate = pack.resolve("assets").resolve(file.getNamespace()).resolve(file.getPath());
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }
}
