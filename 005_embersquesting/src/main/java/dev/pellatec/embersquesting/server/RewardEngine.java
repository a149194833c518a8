package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.Rewards;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Pays quest rewards. Automatic rewards are paid when a quest finishes, to everyone sharing it
 * who is online (the others when they next join); manual ones when a player claims. Claims are
 * per player: a shared quest's rewards are claimed by each sharer for themself.
 */
public final class RewardEngine {

    private RewardEngine() {
    }

    /** Claims a completed quest's manual rewards; a choice reward takes the picked option. */
    public static void claim(ServerPlayer player, String questId, OptionalInt choice) {
        Refusal.tell(player, tryClaim(player, questId, choice));
    }

    /** Claims every completed quest whose rewards may be claimed together, and says how many. */
    public static void claimAll(ServerPlayer player) {
        QuestBook shown = ServerQuests.visibleBook(player);
        int claimed = 0;
        for (Quest quest : List.copyOf(shown.quests().values())) {
            // Quests with a choice to make, or a manual reward kept out of claim all, wait for
            // their own claim.
            if (Rewards.inClaimAll(quest.rewards()) && tryClaim(player, quest.id(), OptionalInt.empty()) == null) {
                claimed++;
            }
        }
        if (claimed == 0) {
            Refusal.NOTHING.tell(player);
        } else {
            player.sendSystemMessage(Component.translatable("embersquesting.claim_all", claimed));
        }
    }

    /** The claim itself: null when paid, else why not. */
    @Nullable
    static Refusal tryClaim(ServerPlayer player, String ref, OptionalInt choice) {
        QuestBook book = ServerQuests.book();
        Quest quest = book.quest(ref);
        if (quest == null) {
            return Refusal.NOT_VISIBLE;
        }
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestState state = Progression.state(book, Owners.lookup(store, player), quest, player.getUUID());
        if (state != QuestState.COMPLETED) {
            return Refusal.of(player, quest, state);
        }
        List<Reward> manual = quest.rewards().stream().filter(reward -> reward.auto() == Reward.Auto.MANUAL).toList();
        List<Reward> paid = picked(manual, choice, book.tables());
        if (paid == null) {
            return Refusal.CHOOSE;
        }
        UUID owner = Owners.of(player, quest);
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        // Recorded before paying, so a reward that fails part-way cannot be claimed twice.
        if (!progress.claimedBy.add(player.getUUID())) {
            return Refusal.CLAIMED;
        }
        store.markDirty(owner, quest.id());
        paid.forEach(reward -> reward.give(player, quest.id()));
        return null;
    }

    /**
     * The rewards a claim pays: each choosing reward replaced by its picked option. The one pick
     * applies to every choosing reward, as the quest panel shows them; null when a choosing reward
     * has no option at the pick.
     */
    @Nullable
    static List<Reward> picked(List<Reward> rewards, OptionalInt choice, Map<String, RewardTable> tables) {
        List<Reward> paid = new ArrayList<>();
        for (Reward reward : rewards) {
            if (!Rewards.choosing(reward)) {
                paid.add(reward);
                continue;
            }
            List<Reward> options = options(reward, tables);
            if (choice.isEmpty() || choice.getAsInt() < 0 || choice.getAsInt() >= options.size()) {
                return null;
            }
            paid.add(options.get(choice.getAsInt()));
        }
        return paid;
    }

    /** A choosing reward's options: a choice's own, or those of the choice a choice-mode table resolves to. */
    private static List<Reward> options(Reward reward, Map<String, RewardTable> tables) {
        if (reward.base() instanceof ChoiceReward choice) {
            return choice.options();
        }
        return ((TableReward) reward.base()).resolve(tables).stream()
                .flatMap(resolved -> resolved instanceof ChoiceReward choice ? choice.options().stream() : Stream.of(resolved))
                .toList();
    }

    /**
     * Pays a finished quest's automatic rewards to the sharers online. A quest with nothing
     * left to claim by hand counts as claimed for each of them.
     */
    static void auto(MinecraftServer server, UUID owner, Quest quest, Collection<UUID> sharers) {
        for (UUID id : sharers) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                auto(player, owner, quest);
            }
        }
    }

    /** Pays what this player has not had yet of a completed quest's automatic rewards. */
    static void auto(ServerPlayer player, UUID owner, Quest quest) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        if (!progress.completed || !progress.autoClaimedBy.add(player.getUUID())) {
            return;
        }
        boolean manual = false;
        for (Reward reward : quest.rewards()) {
            if (reward.auto() == Reward.Auto.MANUAL) {
                manual = true;
            } else {
                reward.give(player, quest.id());
            }
        }
        if (!manual && !quest.rewards().isEmpty()) {
            progress.claimedBy.add(player.getUUID());
        }
        store.markDirty(owner, quest.id());
    }

    /** Pays the automatic rewards of quests that finished while the player was away. */
    public static void catchUp(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        for (Quest quest : List.copyOf(ServerQuests.book().quests().values())) {
            UUID owner = Owners.of(player, quest);
            QuestProgress progress = store.owner(owner).get(quest.id());
            if (progress != null && progress.completed && !progress.autoClaimedBy.contains(player.getUUID())
                    && quest.rewards().stream().anyMatch(reward -> reward.auto() != Reward.Auto.MANUAL)) {
                auto(player, owner, quest);
            }
        }
    }
}
