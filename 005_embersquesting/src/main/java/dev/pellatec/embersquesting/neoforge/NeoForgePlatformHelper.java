package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/** NeoForge path and mod-list lookups backing {@link PlatformHelper}. */
public class NeoForgePlatformHelper implements PlatformHelper {

    /**
     * Mounted at most once per helper instance and reused for every later non-directory lookup.
     */
    private FileSystem jar;

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development is treated as exactly the opposite of production.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public boolean isServer() {
        // True only on a dedicated server. A client hosting its own world reports false here, so
        // isClient and isServer are never both true.
        return FMLEnvironment.getDist().isDedicatedServer();
    }

    @Override
    public String getModVersion() {
        return ModList.get()
                .getModFileById("embersquesting")
                .versionString();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    /**
     * Per-player persistent data: the {@code PlayerPersisted} compound inside NeoForge's
     * {@code getPersistentData()}, created on first use.
     */
    @Override
    public CompoundTag persistentData(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // The pattern test fails both when the key is absent and when it holds a non-compound tag.
        // In the second case put below replaces that tag.
        if (data.get("PlayerPersisted") instanceof CompoundTag cached) {
            return cached;
        }
        CompoundTag created = new CompoundTag();
        data.put("PlayerPersisted", created);
        return created;
    }

    /**
     * Locates a file inside the mod's content roots. A directory root resolves the relative
     * path directly; any other root is treated as the mod jar and mounted as a filesystem.
     */
    @Override
    public Path getModFile(String relativePath) {
        // The first root holding the path wins; if none holds it, the first candidate is returned.
        Path fallback = null;
        for (Path root : ModList.get()
                .getModFileById("embersquesting")
                .getFile()
                .getContents()
                .getContentRoots()) {
            Path candidate =
                    Files.isDirectory(root)
                            ? root.resolve(relativePath)
                            : jar(root).getPath(relativePath);
            // For "data/x.json" with roots [dir, jar], dir/data/x.json wins if it exists.
            // Otherwise the jar entry wins if it exists. If neither exists, dir/data/x.json is
            // returned.
            if (Files.exists(candidate)) {
                return candidate;
            }
            if (fallback == null) {
                fallback = candidate;
            }
        }
        // Null only when the mod file has no content roots.
        return fallback;
    }

    /**
     * Opens the mod content root as a {@link FileSystem}. Created once on first use and never
     * closed.
     */
    private FileSystem jar(Path root) {
        if (jar == null) {
            try {
                // The interface method declares no checked exception, so failure is rethrown
                // unchecked. After a failure jar stays null and the next call tries again.
                jar = FileSystems.newFileSystem(root);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return jar;
    }
}
