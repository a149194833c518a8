package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends each server tick's progress changes to the players they concern: first a whole new
 * book when what they may see changed (a quest revealed or hidden), then the changed records
 * of the quests they are shown.
 */
public final class ProgressSync {

    private ProgressSync() {
    }

    public static void tick(MinecraftServer server) {
        ProgressStore store = ProgressStore.get(server);
        Map<UUID, Set<String>> dirty = store.drainDirty();
        if (dirty.isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<UUID> owners = Owners.all(player);
            if (owners.stream().noneMatch(dirty::containsKey)) {
                continue;
            }
            ServerQuests.resyncIfChanged(player);
            Set<String> shown = ServerQuests.shown(player);
            var lookup = Owners.lookup(store, player);
            List<S2CProgressPayload.Entry> entries = new ArrayList<>();
            dirty.forEach((owner, ids) -> {
                for (String id : ids) {
                    Quest quest = ServerQuests.book().quest(id);
                    // Each quest's record is the one of the owner this player shares it with.
                    if (quest == null || !shown.contains(quest.id()) || !Owners.of(player, quest).equals(owner)) {
                        continue;
                    }
                    QuestProgress progress = lookup.forQuest(quest).get(quest.id());
                    // A record dropped by a reset reaches the client as a fresh one.
                    entries.add(new S2CProgressPayload.Entry(quest.id(),
                            progress == null ? new QuestProgress(quest.tasks().size()) : progress.copy()));
                }
            });
            if (!entries.isEmpty()) {
                NetworkHelper.getInstance().sendToPlayer(player,
                        new S2CProgressPayload(false, entries, Set.copyOf(lookup.stages())));
            }
        }
    }
}
