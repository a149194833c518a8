package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Applies quest state changes to stored progress. After each change, the changed (owner, quest)
 * record is marked dirty and the matching QuestEvents call fires.
 */
public final class QuestEngine {
	private QuestEngine() {
	}

	/**
	 * Admin override: mark every task satisfied and complete the quest, firing the normal finish
	 * flow when it was not already completed. Returns whether the quest exists.
	 */
	public static boolean complete(MinecraftServer server, UUID owner, String questId,
								   @Nullable ServerPlayer player) {
		Quest quest = ServerQuests.book().quest(questId);
		if (quest == null) return false;
		ProgressStore store = ProgressStore.get(server);
		QuestProgress progress = store.owner(owner).getOrCreate(quest);
		// Task progress is index-aligned with quest.tasks(); every slot is raised to its target.
		for (int i = 0; i < progress.tasks.length; i++)
			progress.tasks[i] = quest.tasks().get(i).target();
		// finish returns false when the quest was already completed, so the finish events fire
		// only once. The tasks are still overwritten and saved.
		boolean finished = finish(progress);
		// the progress was changed directly, so the store has to be told to save it
		store.markDirty(owner, quest.id());
		if (finished) QuestEvents.finished(server, player, owner, quest);
		return true;
	}

	/**
	 * Reset quests' progress for a set of players, through {@link ProgressStore}, under each
	 * quest's resolved {@link Owners owner}. Returns how many had progress to discard.
	 */
	public static int reset(Collection<ServerPlayer> players, Collection<Quest> quests) {
		// Computed once for all players, because it depends only on the book and the quests.
		Set<String> actions = actionOwners(ServerQuests.book(), quests);
		int reset = 0;
		for (ServerPlayer player : players) {
			ProgressStore store = ProgressStore.get(player.level().getServer());
			reset += store.reset(quests, quest -> Owners.of(player, quest));
			// also clears the ran-once click claims of the quests just reset
			store.forgetActions(player.getUUID(), actions);
		}
		return reset;
	}

	/** The quests' ids, plus the id of every chapter whose quests are all among them. */
	static Set<String> actionOwners(QuestBook book, Collection<Quest> quests) {
		Set<String> ids = new HashSet<>();
		quests.forEach(quest -> ids.add(quest.id()));
		// A chapter counts only when every one of its quests is being reset. For example,
		// resetting 2 of 3 quests leaves the chapter's once-clicks claimed. toList collects the
		// matching ids before any are added to ids, which the filter is still reading.
		quests.stream().map(Quest::chapter).distinct()
				.filter(chapter -> book.chapterQuests(chapter).stream().allMatch(quest -> ids.contains(quest.id())))
				.toList().forEach(ids::add);
		return ids;
	}

	/**
	 * Voluntarily accept a quest. Refused unless the quest takes acceptance
	 * ({@link Quest#accept()}) and is AVAILABLE. Returns whether it was accepted.
	 */
	public static boolean accept(ServerPlayer player, String questId) {
		Quest quest = ServerQuests.book().quest(questId);
		// A null refusal means the quest was accepted.
		return quest != null && accept(player, quest) == null;
	}

	/**
	 * Accept a quest, first applying the secret-quest check. {@code null} on success, else why it
	 * was refused.
	 */
	@Nullable public static Refusal tryAccept(ServerPlayer player, String questId) {
		Quest quest = ServerQuests.book().quest(questId);
		if (quest == null) return Refusal.NOT_VISIBLE;
		Refusal secret = Refusal.secret(quest, ProgressStore.get(player.level().getServer())
				.owner(Owners.of(player, quest)).get(quest.id()), Editors.isEditor(player));
		// The secret check runs first, so a hidden quest is refused before its state is
		// considered.
		return secret != null ? secret : accept(player, quest);
	}

	/** Shared core: {@code null} on success, else why it was refused. */
	@Nullable private static Refusal accept(ServerPlayer player, Quest quest) {
		QuestState state = state(player, quest);
		if (!(quest.accept() && state == QuestState.AVAILABLE)) return Refusal.of(player, quest, state);
		UUID owner = Owners.of(player, quest);
		ProgressStore store = ProgressStore.get(player.level().getServer());
		QuestProgress progress = store.owner(owner).getOrCreate(quest);
		progress.accepted = true;
		// startedAt is in game ticks, while completedAt in finish is wall-clock milliseconds.
		progress.startedAt = player.level().getGameTime();
		progress.startedBy = player.getUUID();
		store.markDirty(owner, quest.id());
		QuestEvents.accepted(player, owner, quest);
		return null;
	}

	/** Walk a player back from a started quest, without trusted authority. Returns whether it was abandoned. */
	public static boolean abandon(ServerPlayer player, String questId) {
		return abandon(player, questId, false);
	}

	/**
	 * @param privileged treats the caller as a gamemaster for the SOLO/TEAM ownership rule
	 */
	public static boolean abandon(ServerPlayer player, String questId, boolean privileged) {
		Refusal refusal = tryAbandon(player, questId, privileged);
		// only the not-owner refusal is told to the player here
		if (refusal == Refusal.NOT_OWNER) refusal.tell(player);
		return refusal == null;
	}

	/** The cancel flow: state, then ownership. {@code null} on success, else why it was refused. */
	@Nullable public static Refusal tryAbandon(ServerPlayer player, String questId, boolean privileged) {
		Quest quest = ServerQuests.book().quest(questId);
		if (quest == null) return Refusal.NOT_VISIBLE;
		QuestState state = state(player, quest);
		if (state != QuestState.IN_PROGRESS) return Refusal.of(player, quest, state);
		UUID owner = Owners.of(player, quest);
		ProgressStore store = ProgressStore.get(player.level().getServer());
		QuestProgress progress = store.owner(owner).get(quest.id());
		// re-check the stored progress before mutating it
		if (!abandonable(quest, progress)) return Refusal.STATE_CHANGED;
		var scope = Owners.scope(quest);
		if (!mayAbandon(scope, player.getUUID(), TeamProviders.current().owner(owner),
				privileged || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)))
			return scope == Scope.TEAM ? Refusal.NOT_OWNER : Refusal.ADMIN_ONLY;
		abandoned(quest, progress, player.level().getGameTime());
		store.markDirty(owner, quest.id());
		// abandoning a quest that can fail counts as a failure and is punished
		if (quest.fail().isPresent()) punish(player, quest, owner, null);
		QuestEvents.abandoned(player, owner, quest);
		return null;
	}

	/**
	 * A failure condition reported from outside the quest system, matched with
	 * {@link FailTriggers#matches} against the quest's {@link Fail#on()}. Returns whether a trigger
	 * matched and the quest failed.
	 */
	public static boolean fail(ServerPlayer player, String questId, String triggerId) {
		Quest quest = ServerQuests.book().quest(questId);
		if (quest == null || quest.fail().isEmpty()) return false;
		// Only the first matching trigger is used, even if several match.
		return quest.fail().get().on().stream().filter(trigger -> FailTriggers.matches(trigger, triggerId))
				.findFirst().map(trigger -> fail(player, quest, trigger)).orElse(false);
	}

	/** Fire a quest's failure condition directly. Returns whether the quest failed. */
	public static boolean fail(ServerPlayer player, String questId, FailTrigger trigger) {
		Quest quest = ServerQuests.book().quest(questId);
		return quest != null && fail(player, quest, trigger);
	}

	/**
	 * Fail a quest that has a failure policy and is IN_PROGRESS: clear it, stamp the failure time
	 * and punish.
	 */
	private static boolean fail(ServerPlayer player, Quest quest, FailTrigger trigger) {
		// State is checked again here, so a failure on a quest that is not IN_PROGRESS does
		// nothing and returns false.
		if (quest.fail().isEmpty() || state(player, quest) != QuestState.IN_PROGRESS) return false;
		UUID owner = Owners.of(player, quest);
		ProgressStore store = ProgressStore.get(player.level().getServer());
		failed(quest, store.owner(owner).getOrCreate(quest), player.level().getGameTime());
		store.markDirty(owner, quest.id());
		punish(player, quest, owner, trigger);
		QuestEvents.failed(player, owner, quest, trigger);
		return true;
	}

	/**
	 * Give the quest's consequences to everyone the failure touches; offline members get them
	 * pending. {@code trigger} is {@code null} when the failure is an abandon.
	 */
	private static void punish(ServerPlayer player, Quest quest, UUID owner, @Nullable FailTrigger trigger) {
		ProgressStore store = ProgressStore.get(player.level().getServer());
		// TEAM failures punish every member. SOLO and SERVER failures punish only the acting
		// player.
		var members = Owners.scope(quest) == Scope.TEAM
				? TeamProviders.current().members(owner) : List.of(player.getUUID());
		for (UUID id : members) {
			ServerPlayer member = player.level().getServer().getPlayerList().getPlayer(id);
			if (member == null) {
				// An offline member's consequences are queued under the owner. The store is marked
				// dirty directly because no single quest record was changed.
				store.owner(owner).pend(id, quest.id());
				store.setDirty();
			} else {
				// On a death trigger, the dying player's consequences are deferred rather than
				// given now. Other members still get theirs immediately.
				if (member == player && trigger instanceof FailTrigger.Death) Consequences.defer(member, quest);
				else Consequences.give(member, quest);
			}
		}
	}

	/** Player-event dispatchers: each fires the matching trigger on the player's started quests. */
	public static void died(ServerPlayer player) {
		trigger(player, trigger -> trigger instanceof FailTrigger.Death);
	}

	public static void damaged(ServerPlayer player, float amount) {
		// The amount must be positive, so a zero-damage event never fires a trigger, even one with
		// min 0.
		trigger(player, trigger -> trigger instanceof FailTrigger.Damage damage
				&& amount > 0 && amount >= damage.min());
	}

	public static void changedDimension(ServerPlayer player, ResourceKey<Level> from) {
		trigger(player, trigger -> trigger instanceof FailTrigger.LeaveDimension leave
				&& leave.dimension().equals(from));
	}

	private static void trigger(ServerPlayer player, Predicate<FailTrigger> match) {
		ProgressStore store = ProgressStore.get(player.level().getServer());
		// The loop iterates a snapshot of the quests while fail runs its events.
		for (Quest quest : List.copyOf(ServerQuests.book().quests().values())) {
			if (quest.fail().isEmpty()) continue;
			QuestProgress progress = store.owner(Owners.of(player, quest)).get(quest.id());
			// No stored progress means the quest was never started, so there is nothing to fail.
			if (progress == null) continue;
			Scope scope = Owners.scope(quest);
			quest.fail().get().on().stream()
					.filter(trigger -> match.test(trigger) && bound(trigger, scope, progress.startedBy, player.getUUID()))
					.findFirst().ifPresent(trigger -> fail(player, quest, trigger));
		}
	}

	/**
	 * Whether a trigger firing for this player counts against the quest. On a shared quest only the
	 * player who started it counts, except for timer and KubeJS triggers.
	 */
	static boolean bound(FailTrigger trigger, Scope scope, @Nullable UUID startedBy, UUID player) {
		// An unknown starter binds no one, so any player's trigger counts. For example, on a TEAM
		// quest started by A, B's death does not count, but a timer trigger does.
		return scope == Scope.SOLO || startedBy == null || startedBy.equals(player)
				|| trigger instanceof FailTrigger.Timer || trigger instanceof FailTrigger.KubeJs;
	}

	/**
	 * Whether this player may walk back from the progress for this scope: always a SOLO quest, a
	 * TEAM quest only as the team's leader, and anything with {@code op}.
	 */
	static boolean mayAbandon(Scope scope, UUID player, UUID leader, boolean op) {
		// A SERVER quest can be abandoned only with op.
		return op || scope == Scope.SOLO || (scope == Scope.TEAM && player.equals(leader));
	}

	/** The player's derived state for the quest, read against their own progress store. */
	private static QuestState state(ServerPlayer player, Quest quest) {
		return Progression.state(ServerQuests.book(), Owners.lookup(ProgressStore.get(player.level().getServer()), player), quest, null);
	}

	/** Whether the quest may be abandoned: it takes acceptance and abandoning, and is accepted but not completed. */
	static boolean abandonable(Quest quest, @Nullable QuestProgress progress) {
		return quest.accept() && quest.abandon() && progress != null && progress.accepted && !progress.completed;
	}

	/** Discard a quest's tasks and acceptance, so the player could accept it again. */
	static void clear(Quest quest, QuestProgress progress) {
		// A fresh zeroed array is sized to the quest's current task count. A startedAt of -1 marks
		// the quest as not started, which started() relies on.
		progress.tasks = new long[quest.tasks().size()];
		progress.accepted = false;
		progress.startedAt = -1;
		progress.startedBy = null;
	}

	/** Walking back: a quest that can fail counts as failed, otherwise it is just cleared. */
	static void abandoned(Quest quest, QuestProgress progress, long gameTime) {
		if (quest.fail().isPresent()) failed(quest, progress, gameTime);
		else clear(quest, progress);
	}

	/** Enter FAILED: discard everything, and record the failure time and count. */
	static void failed(Quest quest, QuestProgress progress, long gameTime) {
		// completed, completions and earlier failures are left as they are; failures only ever
		// grows here.
		clear(quest, progress);
		progress.failedAt = gameTime;
		progress.failures++;
	}

	/** Whether a failed quest may be retried now; if so, the failure stamp is cleared. */
	static boolean retry(Fail fail, QuestProgress progress, long gameTime) {
		// A failedAt below 0 means no failure is pending. The stamp is cleared only once the retry
		// rule reports it is ready.
		if (progress.failedAt < 0 || !fail.retry().ready(progress.failedAt, gameTime)) return false;
		progress.failedAt = -1;
		return true;
	}

	/** Stamp the start time and starter, unless already started. */
	static void started(QuestProgress progress, long gameTime, UUID startedBy) {
		// The first starter is kept; later calls never overwrite it.
		if (progress.startedAt < 0) {
			progress.startedAt = gameTime;
			progress.startedBy = startedBy;
		}
	}

	/** [tasks] are index-aligned with the quest's tasks. */
	private static boolean allTasksDone(Quest quest, QuestProgress progress) {
		for (int i = 0; i < progress.tasks.length; i++)
			if (progress.tasks[i] < quest.tasks().get(i).target()) return false;
		return true;
	}

	/** When every task has reached its target, mark the quest completed; true only on the completing call. */
	public static boolean finishIfDone(Quest quest, QuestProgress progress) {
		// Short-circuit: finish only runs, and only counts a completion, once every task has met
		// its target.
		return allTasksDone(quest, progress) && finish(progress);
	}

	private static boolean finish(QuestProgress progress) {
		// Calling this again leaves completions unchanged; it counts only the first call after the
		// flag was false.
		if (progress.completed) return false;
		progress.completed = true;
		progress.completions++;
		progress.completedAt = System.currentTimeMillis();
		return true;
	}
}
