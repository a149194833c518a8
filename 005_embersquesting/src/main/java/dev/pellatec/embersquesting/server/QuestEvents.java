package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.reward.CustomReward;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * What follows a quest's changes: automatic rewards on a finish, the chat notices a quest asks
 * for (its toasts the clients show from the progress they are sent), and the handlers other
 * mods hang on custom rewards.
 */
public final class QuestEvents {

    /** Handlers of custom rewards, asked in order until one pays. */
    private static final List<BiPredicate<ServerPlayer, CustomReward>> CUSTOM_REWARDS = new ArrayList<>();

    private QuestEvents() {
    }

    /**
     * A quest finished for an owner; {@code player} is who finished it, null when no one did. The
     * sharers online get the automatic rewards, and the notices of the finish and of the quests it
     * unlocked.
     */
    public static void finished(MinecraftServer server, @Nullable ServerPlayer player, UUID owner, Quest quest) {
        Collection<UUID> sharers = sharers(server, quest, owner);
        RewardEngine.auto(server, owner, quest, sharers);
        if (quest.notices().complete() == Notify.Mode.CHAT) {
            MutableComponent line = Component.translatable("embersquesting.notify.complete", title(quest))
                    .withStyle(ChatFormatting.GREEN);
            // The rewards paid on completion that ask to be named (auto: claim) are listed in the notice.
            for (Reward reward : quest.rewards()) {
                if (reward.auto() == Reward.Auto.CLAIM) {
                    line.append(Component.literal(" ")).append(reward.describe());
                }
            }
            tell(server, sharers, line);
        }
        for (ServerPlayer sharer : online(server, sharers)) {
            for (Quest unlocked : unlocked(ServerQuests.book(), quest, sharer)) {
                if (unlocked.notices().unlock() == Notify.Mode.CHAT) {
                    sharer.sendSystemMessage(Component.translatable("embersquesting.notify.unlock", title(unlocked))
                            .withStyle(ChatFormatting.AQUA));
                }
            }
        }
    }

    /** An acceptance asks for no notice; the clients see it in the record they are sent. */
    public static void accepted(ServerPlayer player, UUID owner, Quest quest) {
    }

    /** Walking back asks for no notice either; a quest that can fail has had its consequences given. */
    public static void abandoned(ServerPlayer player, UUID owner, Quest quest) {
    }

    public static void failed(ServerPlayer player, UUID owner, Quest quest, FailTrigger trigger) {
        if (quest.notices().fail() == Notify.Mode.CHAT) {
            MinecraftServer server = player.level().getServer();
            tell(server, sharers(server, quest, owner), Component.translatable("embersquesting.notify.fail", title(quest))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Task progress is shown from the records the clients are sent; what it reveals, the next sync shows. */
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
    static Collection<UUID> sharers(MinecraftServer server, Quest quest, UUID owner) {
        Scope scope = Owners.scope(quest);
        return switch (scope) {
            case SOLO -> List.of(owner);
            case TEAM -> TeamProviders.current().members(owner);
            case SERVER -> server.getPlayerList().getPlayers().stream().map(Entity::getUUID).toList();
        };
    }

    /** The quests that name {@code finished} among their prerequisites and are open to the player now. */
    static List<Quest> unlocked(QuestBook book, Quest finished, ServerPlayer player) {
        var lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
        return book.quests().values().stream()
                .filter(quest -> quest.deps().refs().anyMatch(ref -> finished.id().equals(book.canonical(ref))))
                .filter(quest -> {
                    QuestState state = Progression.state(book, lookup, quest, player.getUUID());
                    return state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS;
                })
                .toList();
    }

    private static List<ServerPlayer> online(MinecraftServer server, Collection<UUID> players) {
        return players.stream().map(id -> server.getPlayerList().getPlayer(id)).filter(player -> player != null).toList();
    }

    private static void tell(MinecraftServer server, Collection<UUID> players, Component message) {
        online(server, players).forEach(player -> player.sendSystemMessage(message));
    }

    private static Component title(Quest quest) {
        return Component.literal(Markup.plain(quest.title()));
    }
}
