package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.S2CGlowPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Util;

/** Entities the server asked this client to outline, each until its time runs out. */
public final class Glow {
    /** Entity id to when its glow ends, in {@link Util#getMillis()} time. */
    private static final Map<Integer, Long> until = new HashMap<>();

    private Glow() {
    }

    public static void accept(S2CGlowPayload payload) {
        long now = Util.getMillis();
        until.values().removeIf(end -> end <= now);
        // One tick is 50 ms; a later glow on the same entity replaces an earlier one.
        long end = now + payload.ticks() * 50L;
        payload.entityIds().forEach(id -> until.put(id, end));
    }

    /** Whether the entity with this id is drawn with an outline now. */
    public static boolean glowing(int entityId) {
        Long end = until.get(entityId);
        return end != null && end > Util.getMillis();
    }
}
