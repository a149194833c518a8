package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The entry point for other mods (e.g. KubeJS) to drive Embers' Quests.
 *
 * <p>Everything here is deliberately thin: it accepts <em>quest ids</em> — strings — and resolves
 * them against the live {@link ServerQuests}, delegating the actual state change to
 * {@link QuestEngine}, {@link TaskRunner} and {@link BookOpeners}.
 *
 * <p>Most methods <strong>throw</strong> on a caller error — a null player or an unknown/invalid id —
 * rather than returning a silent {@code false}, so a typo in a script fails loudly at the call that
 * made it.
 */
public final class QuestApi {
	private QuestApi() {
	}

	/**
	 * Advance a custom task for a player.
	 *
	 * @param player   the player whose progress to advance
	 * @param customId the task's {@code custom} id (must be a valid resource location)
	 * @param amount   the positive quantity to add
	 */
	public static void progress(ServerPlayer player, String customId, long amount) {
		Objects.requireNonNull(player, "player");
		// tryParse returns null on a malformed id rather than throwing, so that case is turned
		// into the exception here.
		if (Identifier.tryParse(customId) == null) throw new IllegalArgumentException("Invalid custom task id " + customId);
		// Both zero and negative amounts are rejected.
		if (amount <= 0) throw new IllegalArgumentException("Progress amount must be positive, got " + amount);
		TaskRunner.custom(player, customId, amount);
	}

	/**
	 * Force-complete a quest: mark every task satisfied and complete it. It bypasses the
	 * eligibility and unlock gating a player's own completion is checked against.
	 */
	public static boolean complete(ServerPlayer player, String ref) {
		Quest quest = quest(player, ref);
		// The owner comes from the quest's chapter scope for this player. The engine resolves ref
		// again and returns true because the quest exists.
		return QuestEngine.complete(player.level().getServer(), Owners.of(player, quest), ref, player);
	}

	/** Accept a quest for a player. */
	public static boolean accept(ServerPlayer player, String ref) {
		// This call only validates and throws on an unknown id, so a false from the engine means
		// the quest was refused, not missing.
		quest(player, ref);
		return QuestEngine.accept(player, ref);
	}

	/**
	 * Walk a player back from a quest in progress; the quest must opt in with {@code abandon}. This
	 * acts with the caller's authority, so the ownership rules of {@link QuestEngine#mayAbandon} are
	 * passed as trusted.
	 */
	public static boolean abandon(ServerPlayer player, String ref) {
		quest(player, ref);
		// true is passed as privileged, so the leader-only TEAM rule and the admin-only SERVER
		// rule do not apply.
		return QuestEngine.abandon(player, ref, true);
	}

	/**
	 * Fail one of a quest's conditions from outside {@link QuestEngine}'s own listeners, such as a
	 * KubeJS script. {@link QuestEngine#fail(ServerPlayer, String, String)} does the matching.
	 */
	public static boolean fail(ServerPlayer player, String ref, String triggerId) {
		quest(player, ref);
		return QuestEngine.fail(player, ref, triggerId);
	}

	/** Discard one quest's progress for a player, so it can be done again. */
	public static boolean reset(ServerPlayer player, String ref) {
		// Always true; the count of quests that had progress is ignored here, unlike the bulk
		// resets.
		QuestEngine.reset(List.of(player), List.of(quest(player, ref)));
		return true;
	}

	/** Discard every quest in a chapter, for a player. Returns the number of quests reset; throws on an unknown chapter. */
	public static int resetChapter(ServerPlayer player, String chapter) {
		Objects.requireNonNull(player, "player");
		// An unknown chapter throws, while a known chapter with nothing to discard returns 0.
		if (!ServerQuests.book().chapters().containsKey(chapter))
			throw new IllegalArgumentException("Unknown chapter " + chapter);
		return QuestEngine.reset(List.of(player), ServerQuests.book().chapterQuests(chapter));
	}

	/** Discard every quest in a book, for a player. Returns the number of quests reset; throws on an unknown book. */
	public static int resetBook(ServerPlayer player, String book) {
		Objects.requireNonNull(player, "player");
		if (!ServerQuests.book().books().containsKey(book))
			throw new IllegalArgumentException("Unknown book " + book);
		return QuestEngine.reset(List.of(player), ServerQuests.book().bookQuests(book));
	}

	/** Discard every quest's progress, for a player. Returns the number of quests reset. */
	public static int resetAll(ServerPlayer player) {
		Objects.requireNonNull(player, "player");
		return QuestEngine.reset(List.of(player), ServerQuests.book().quests().values());
	}

	/** Open the player view directly to a book. Throws on an unknown book. */
	public static boolean open(ServerPlayer player, String book) {
		Objects.requireNonNull(player, "player");
		if (!ServerQuests.book().books().containsKey(book))
			throw new IllegalArgumentException("Unknown book " + book);
		return BookOpeners.open(player, book, "");
	}

	/**
	 * Whether a player has completed — or already claimed — a quest. Throws on a null player; an
	 * unknown quest id reads {@code false}.
	 */
	public static boolean isCompleted(ServerPlayer player, String ref) {
		QuestState state = state(player, ServerQuests.book(), ref);
		// A claimed quest also counts as completed.
		return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
	}

	/**
	 * A player's derived state for a quest right now, as the lowercase {@link QuestState} name, or
	 * {@code "unknown"} for an unknown quest id. Throws on a null player.
	 */
	public static String state(ServerPlayer player, String ref) {
		QuestState state = state(player, ServerQuests.book(), ref);
		// Locale.ROOT keeps the lowercase name the same whatever the server's default locale is.
		return state == null ? "unknown" : state.name().toLowerCase(Locale.ROOT);
	}

	/** Resolve a required quest id, or throw {@link IllegalArgumentException}. */
	private static Quest quest(ServerPlayer player, String ref) {
		Objects.requireNonNull(player, "player");
		Quest quest = ServerQuests.book().quest(ref);
		if (quest == null) throw new IllegalArgumentException("Unknown quest " + ref);
		return quest;
	}

	/** The derived state, or {@code null} when there is no such quest. Throws on a null player. */
	@Nullable public static QuestState state(ServerPlayer player, QuestBook book, String ref) {
		Objects.requireNonNull(player, "player");
		Quest quest = book.quest(ref);
		if (quest == null) return null;
		// The player's UUID is passed as the last argument, whereas QuestEngine's own state check
		// passes null.
		return Progression.state(book, Owners.lookup(ProgressStore.get(player.level().getServer()), player),
				quest, player.getUUID());
	}
}
