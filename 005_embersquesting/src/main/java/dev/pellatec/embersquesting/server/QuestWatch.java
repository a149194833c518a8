package dev.pellatec.embersquesting.server;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The players watching the quest files: a player's watch ends when they leave, every watch when the server stops. */
public final class QuestWatch {
    private static final Set<UUID> WATCHERS = new HashSet<>();

    private QuestWatch() {
    }

    public static void stop(UUID player) {
        WATCHERS.remove(player);
    }

    public static void stop() {
        WATCHERS.clear();
    }
}
