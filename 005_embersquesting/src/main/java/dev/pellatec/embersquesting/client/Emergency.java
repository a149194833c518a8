package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.S2CEmergencyPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** The client's copy of the emergency-item cooldowns, per book. */
public final class Emergency {
    /** When each book's items may be asked for again, in the client level's game time, which keeps the server's clock. */
    private static final Map<String, Long> readyAt = new HashMap<>();

    private Emergency() {
    }

    public static void accept(S2CEmergencyPayload payload) {
        long now = Minecraft.getInstance().level.getGameTime();
        readyAt.clear();
        payload.cooldowns().forEach((book, seconds) -> readyAt.put(book, now + seconds * 20L));
        ClientQuests.changed();
    }

    /** Seconds until the book's emergency items may be asked for again; 0 when ready. */
    public static int secondsLeft(String book) {
        long left = readyAt.getOrDefault(book, 0L) - Minecraft.getInstance().level.getGameTime();
        return left <= 0 ? 0 : (int) ((left + 19) / 20);
    }
}
