package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.reward.CustomReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * What follows a quest's changes: automatic rewards on a finish, the notices the quest asks
 * for, and the handlers other mods hang on custom rewards. The clients learn the new progress
 * from the store's dirty records.
 */
public final class QuestEvents {

    /** Handlers of custom rewards, asked in order until one pays. */
    private static final List<BiPredicate<ServerPlayer, CustomReward>> CUSTOM_REWARDS = new ArrayList<>();

    private QuestEvents() {
    }

    /** A quest finished for an owner; {@code player} is who finished it, null when no one did (an admin or a script). */
    public static void finished(MinecraftServer server, @Nullable ServerPlayer player, UUID owner, Quest quest) {
        RewardEngine.auto(server, owner, quest, sharers(server, quest, owner, player));
    }

    public static void accepted(ServerPlayer player, UUID owner, Quest quest) {
    }

    public static void abandoned(ServerPlayer player, UUID owner, Quest quest) {
    }

    public static void failed(ServerPlayer player, UUID owner, Quest quest, FailTrigger trigger) {
    }

    public static void taskProgress(ServerPlayer player, UUID owner, Quest quest, int index, long from, long to) {
    }

    /** Adds a handler for custom rewards; it answers whether it paid the reward. */
    public static void onCustomReward(BiPredicate<ServerPlayer, CustomReward> handler) {
        CUSTOM_REWARDS.add(handler);
    }

    /** Asks the handlers to pay a custom reward; false when none did. */
    public static boolean customReward(ServerPlayer player, CustomReward reward) {
        for (BiPredicate<ServerPlayer, CustomReward> handler : CUSTOM_REWARDS) {
            if (handler.test(player, reward)) {
                return true;
            }
        }
        return false;
    }

    /** Who shares an owner's progress on this quest: the player alone, the team, or everyone online. */
    static Collection<UUID> sharers(MinecraftServer server, Quest quest, UUID owner, @Nullable ServerPlayer player) {
        Scope scope = Owners.scope(quest);
        return switch (scope) {
            case SOLO -> List.of(owner);
            case TEAM -> TeamProviders.current().members(owner);
            case SERVER -> server.getPlayerList().getPlayers().stream().map(Entity::getUUID).toList();
        };
    }
}
