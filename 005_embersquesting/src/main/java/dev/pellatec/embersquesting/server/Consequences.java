package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pays a failed quest's consequences. A player who failed by dying gets theirs once respawned,
 * so nothing given is lost with the death; the pending quest ids wait in their persistent data.
 */
public final class Consequences {
    /** Persistent-data key listing the quests whose consequences wait for the player's respawn. */
    static final String DEFERRED = "embersquesting:deferred_consequences";

    private Consequences() {
    }

    public static void give(ServerPlayer player, Quest quest) {
        quest.fail().ifPresent(fail -> fail.consequences().forEach(reward -> reward.give(player, quest.id())));
    }

    public static void defer(ServerPlayer player, Quest quest) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        ListTag pending = data.getListOrEmpty(DEFERRED);
        pending.add(StringTag.valueOf(quest.id()));
        data.put(DEFERRED, pending);
    }

    /** The quest ids deferred for this player, removed from their data. */
    static List<String> takeDeferred(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        List<String> ids = data.getListOrEmpty(DEFERRED).stream().flatMap(tag -> tag.asString().stream()).toList();
        data.remove(DEFERRED);
        return ids;
    }
}
