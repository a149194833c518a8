package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Delivers consequences that could not be given when a quest failed: a dying player's, once
 * they are alive again, and a team member's who was offline, once they are back.
 */
public final class Penalties {

    private Penalties() {
    }

    /** Runs every player tick. */
    public static void sweep(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        for (String id : Consequences.takeDeferred(player)) {
            give(player, id);
        }
        ProgressStore store = ProgressStore.get(player.level().getServer());
        for (UUID owner : Owners.all(player)) {
            Set<String> pending = store.owner(owner).pending.remove(player.getUUID());
            if (pending != null) {
                store.setDirty();
                pending.forEach(id -> give(player, id));
            }
        }
    }

    /** A quest removed from the book since it failed owes nothing. */
    private static void give(ServerPlayer player, String questId) {
        Quest quest = ServerQuests.book().quest(questId);
        if (quest != null) {
            Consequences.give(player, quest);
        }
    }
}
