package dev.pellatec.embersquesting.server;

import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.HasActions;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/** Applies {@code run_command} click actions clicked in the player book view. */
public final class ClickActionRunner {
	/**
	 * Milliseconds, compared against differences of Util.getMillis(). A second click from the same
	 * player within 500 ms is dropped.
	 */
	static final int COOLDOWN = 500;
	/**
	 * Keyed by player UUID. An entry stays until forget is called for that player.
	 */
	private static final Map<UUID, Long> lastRun = new HashMap<>();
	private ClickActionRunner() {
	}

	record Found(String owner, ClickAction action) {
	}

	public static void run(ServerPlayer player, String questId, String key) {
		// The cooldown is checked and recorded before the lookup, so even a click with an unknown
		// key uses up the player's window.
		if (!cooled(lastRun, player.getUUID(), Util.getMillis())) return;
		// The action is looked up in the book as this player sees it, but unlocked below checks
		// gating against the full book.
		Found found = find(ServerQuests.visibleBook(player), questId, key);
		if (found == null || !found.action().action().equals("run_command")) return;
		ProgressStore store = ProgressStore.get(player.level().getServer());
		// Short-circuit order matters: claim only runs once unlocked passes, so a locked click
		// never uses up a once action.
		if (!unlocked(ServerQuests.book(), Owners.lookup(store, player), found.owner())
				|| !claim(store.owner(player.getUUID()).usedActions, found))
			return;
		ClickAction action = found.action();
		// a once action was just recorded as used, so the store must be saved
		if (action.once()) store.setDirty();
		// The leading slash is stripped first, then placeholders are applied to the rest.
		String command = Placeholders.apply(action.value().startsWith("/")
				? action.value().substring(1) : action.value(), player, found.owner());
		// The command runs at gamemaster permission level, whatever the player's own level is.
		player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack()
				.withPermission(LevelBasedPermissionSet.GAMEMASTER), command);
	}

	/** Drop a player's command cooldown. */
	public static void forget(UUID player) {
		lastRun.remove(player);
	}

	/** The click with a matching key, looked up in the quest's own content, then its chapter's. */
	@Nullable static Found find(QuestBook book, String questId, String key) {
		Quest quest = book.quests().get(questId);
		if (quest != null)
			for (ClickAction action : questActions(quest))
				if (action.key().equals(key)) return new Found(quest.id(), action);
		// If questId names no quest, it is tried as a chapter id. Quest actions win over chapter
		// actions that share a key.
		Chapter chapter = book.chapters().get(quest != null ? quest.chapter() : questId);
		if (chapter != null)
			for (ClickAction action : chapterActions(chapter))
				if (action.key().equals(key)) return new Found(chapter.id(), action);
		return null;
	}

	static List<ClickAction> questActions(Quest quest) {
		List<ClickAction> out = new ArrayList<>();
		for (Either<String, Content> line : quest.description()) {
			line.left().ifPresent(text -> Markup.parse(text, false).stream()
					.map(Span::click).filter(c -> c != null).forEach(out::add));
			line.right().filter(HasActions.class::isInstance).ifPresent(content ->
					out.addAll(((HasActions) content).actions()));
		}
		return out;
	}

	static List<ClickAction> chapterActions(Chapter chapter) {
		List<ClickAction> out = new ArrayList<>();
		for (Decoration decoration : chapter.decorations()) {
			decoration.click().ifPresent(out::add);
			if (decoration.content() instanceof HasActions actions) out.addAll(actions.actions());
		}
		for (BlockClick rule : chapter.blocks()) rule.click().ifPresent(out::add);
		return out;
	}

	/** Commands only run once the quest is unlocked: a crafted click must not bypass gating. */
	static boolean unlocked(QuestBook book, ProgressLookup lookup, String owner) {
		Quest quest = book.quests().get(owner);
		if (quest != null) return Progression.state(book, lookup, quest, null) != QuestState.LOCKED;
		// a chapter click is allowed once any of its quests is unlocked
		return book.quests().values().stream().anyMatch(q -> q.chapter().equals(owner)
				&& Progression.state(book, lookup, q, null) != QuestState.LOCKED);
	}

	/** Whether enough time has passed since the player's last command for one to run now; records it if so. */
	static boolean cooled(Map<UUID, Long> last, UUID player, long now) {
		Long previous = last.get(player);
		// For example, with previous 1000: now 1400 is refused and not recorded, while now 1500
		// runs and becomes the new stamp.
		if (previous != null && now - previous < COOLDOWN) return false;
		last.put(player, now);
		return true;
	}

	/**
	 * Whether the command may run now. A {@code once} action is recorded in the {@code used} set
	 * here and refused if it was already recorded.
	 */
	static boolean claim(Set<String> used, Found found) {
		// Non-once actions never touch the set. Set.add returns false for a duplicate, so a key
		// such as "q1#open" can be claimed only once.
		return !found.action().once() || used.add(found.owner() + "#" + found.action().key());
	}
}
