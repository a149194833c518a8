package dev.pellatec.embersquesting.platform;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * What the common code needs from the mod loader: mod lookups, paths and per-player saved data.
 * The loader part supplies the implementation through {@code META-INF/services}.
 */
public interface PlatformHelper {

    /** The loader's implementation, loaded once. */
    static PlatformHelper getInstance() {
        return Services.PLATFORM;
    }

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    boolean isClient();

    /** True only on a dedicated server. */
    boolean isServer();

    String getModVersion();

    /** The game's config folder; the quest tree lives in its {@code embersquesting} folder. */
    Path getConfigDir();

    /** Data kept with the player across deaths and logins. */
    CompoundTag persistentData(ServerPlayer player);

    /** A file inside the mod's own jar or folder. */
    Path getModFile(String relativePath);
}
