package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressStore;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Game stages: names a player holds, on their own or with their team, granted and taken by
 * rewards and asked for by tasks and conditions. They are kept with the owner's progress. Each
 * player's client is told when their stages change.
 */
public final class Stages {
    /** The stages each online player's client was last sent. */
    private static final Map<UUID, Set<String>> synced = new HashMap<>();

    private Stages() {
    }

    /** The player's own stages and their team's. */
    public static Set<String> list(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        Set<String> stages = new LinkedHashSet<>(store.owner(player.getUUID()).stages);
        stages.addAll(store.owner(TeamProviders.current().teamOf(player)).stages);
        return stages;
    }

    /** Whether the player holds the stage; with {@code team}, whether their team does. */
    public static boolean has(ServerPlayer player, String stage, boolean team) {
        return holder(player, team).stages.contains(stage);
    }

    /** Grants ({@code add}) or takes a stage, from the player or, with {@code team}, their team. */
    public static void set(ServerPlayer player, String stage, boolean team, boolean add) {
        OwnerProgress holder = holder(player, team);
        if (add ? holder.stages.add(stage) : holder.stages.remove(stage)) {
            ProgressStore.get(player.level().getServer()).setDirty();
        }
    }

    private static OwnerProgress holder(ServerPlayer player, boolean team) {
        return ProgressStore.get(player.level().getServer())
                .owner(team ? TeamProviders.current().teamOf(player) : player.getUUID());
    }

    /** Runs every player tick: tells the client when the stages changed, and resends the book if what it shows changed with them. */
    public static void poll(ServerPlayer player) {
        Set<String> now = list(player);
        if (now.equals(synced.get(player.getUUID()))) {
            return;
        }
        synced(player, now);
        NetworkHelper.getInstance().sendToPlayer(player, new S2CStagesPayload(now));
        ServerQuests.resyncIfChanged(player);
    }

    /** Notes the stages a sync just sent the player. */
    public static void synced(ServerPlayer player, Set<String> stages) {
        synced.put(player.getUUID(), Set.copyOf(stages));
    }

    public static void forget(UUID player) {
        synced.remove(player);
    }
}
