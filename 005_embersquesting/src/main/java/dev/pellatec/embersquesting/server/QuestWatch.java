package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Watches the quest files for the players who asked: once a second it looks for a file changed
 * since the last load, and then reloads and tells each watcher the summary. Folders the mod
 * writes on its own (the resource pack, locate results) are not watched.
 */
public final class QuestWatch {
    private static final Set<UUID> WATCHERS = new LinkedHashSet<>();
    private static final Set<String> OWN_FOLDERS = Set.of("pack", "locate");

    private QuestWatch() {
    }

    /** Starts watching for this player, or stops when they already watch; true when now watching. */
    public static boolean toggle(ServerPlayer player) {
        if (WATCHERS.remove(player.getUUID())) {
            return false;
        }
        WATCHERS.add(player.getUUID());
        return true;
    }

    public static void stop(UUID player) {
        WATCHERS.remove(player);
    }

    public static void stop() {
        WATCHERS.clear();
    }

    public static void tick(MinecraftServer server) {
        if (WATCHERS.isEmpty() || server.getTickCount() % 20 != 0 || !changedSince(ServerQuests.reloaded())) {
            return;
        }
        var book = ServerQuests.reload(server, server.getServerResources().resourceManager());
        for (UUID id : WATCHERS) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                player.sendSystemMessage(ServerQuests.summary(book));
            }
        }
    }

    /** Whether a quest file was written after {@code millis}. */
    static boolean changedSince(long millis) {
        Path root = PlatformHelper.getInstance().getConfigDir().resolve(QuestLoader.FOLDER);
        if (!Files.isDirectory(root)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> !OWN_FOLDERS.contains(root.relativize(file).getName(0).toString()))
                    .anyMatch(file -> modified(file) > millis);
        } catch (IOException | UncheckedIOException e) {
            Constants.LOGGER.warn("Couldn't watch the quest files: {}", e.toString());
            return false;
        }
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
