package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * A book's emergency items: given on request, then not again until the book's cooldown (in
 * seconds of game time) has passed. When each book is ready again is kept in the player's
 * persistent data, so leaving the world does not reset it.
 */
public final class EmergencyItems {
    /** Persistent-data key: book id to the game time the book's items may be had again. */
    static final String READY = "embersquesting:emergency";
    /** The game tick of each player's last request: a second request in the same tick (a double click) is dropped. */
    private static final Map<UUID, Long> lastRequest = new HashMap<>();

    private EmergencyItems() {
    }

    public static void claim(ServerPlayer player, String book) {
        long now = player.level().getGameTime();
        if (lastRequest.put(player.getUUID(), now) instanceof Long last && last == now) {
            return;
        }
        if (!ServerQuests.book().books().containsKey(book)) {
            Refusal.NOT_VISIBLE.tell(player);
            return;
        }
        Book.Emergency emergency = ServerQuests.book().book(book).emergency();
        if (emergency.items().isEmpty()) {
            Refusal.NOTHING.tell(player);
            return;
        }
        CompoundTag ready = ready(player);
        int left = secondsLeft(ready.getLongOr(book, 0L), now);
        if (left > 0) {
            Refusal.cooldown(left).tell(player);
            return;
        }
        emergency.items().forEach(item -> item.give(player));
        ready.putLong(book, now + emergency.cooldown() * 20L);
        sync(player);
    }

    /** Sends the seconds left on each book's cooldown; books that are ready are left out. */
    public static void sync(ServerPlayer player) {
        long now = player.level().getGameTime();
        CompoundTag ready = ready(player);
        Map<String, Integer> cooldowns = new HashMap<>();
        for (String book : ServerQuests.book().books().keySet()) {
            int left = secondsLeft(ready.getLongOr(book, 0L), now);
            if (left > 0) {
                cooldowns.put(book, left);
            }
        }
        NetworkHelper.getInstance().sendToPlayer(player, new S2CEmergencyPayload(cooldowns));
    }

    public static void forget(UUID player) {
        lastRequest.remove(player);
    }

    /** Seconds until {@code readyAt}, rounded up; 0 once it has passed. */
    static int secondsLeft(long readyAt, long now) {
        return (int) Math.max(0, (readyAt - now + 19) / 20);
    }

    private static CompoundTag ready(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        CompoundTag ready = data.getCompoundOrEmpty(READY);
        data.put(READY, ready);
        return ready;
    }
}
