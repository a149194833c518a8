package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Scope;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The progress owner for a quest, depending on its chapter's {@link Scope}.
 *
 * <p>A SOLO quest's progress belongs to the player; a TEAM quest's to their team; a SERVER quest's
 * to the whole server.
 */
public final class Owners {
	/** Everyone shares a SERVER quest's progress. */
	public static final UUID SERVER = new UUID(0, 0);

	private Owners() {
	}

	/** The owner of this scope for this player's progress. */
	public static UUID of(ServerPlayer player, Scope scope) {
		return switch (scope) {
			case SOLO -> player.getUUID();
			// The team owner comes from whichever team provider is current at call time.
			case TEAM -> TeamProviders.current().teamOf(player);
			case SERVER -> SERVER;
		};
	}

	/** The owner of this quest's progress for this player. */
	public static UUID of(ServerPlayer player, Quest quest) {
		return of(player, scope(quest));
	}

	/** The scope of the chapter this quest belongs to; SOLO if the chapter is unknown. */
	public static Scope scope(Quest quest) {
		Chapter chapter = ServerQuests.book().chapters().get(quest.chapter());
		// A quest whose chapter is missing from the book is treated as per-player.
		return chapter == null ? Scope.SOLO : chapter.scope();
	}

	/** Every owner for this player, one per scope: their per-player one, their team, and the server one. */
	public static Set<UUID> all(ServerPlayer player) {
		// A LinkedHashSet keeps scope order and drops duplicates, so if a team id equals the
		// player's own UUID, fewer than three owners come back.
		Set<UUID> owners = new LinkedHashSet<>();
		for (Scope scope : Scope.values()) owners.add(of(player, scope));
		return owners;
	}

	/** A {@link ProgressLookup} that routes each quest to its own owner's progress for this player. */
	public static ProgressLookup lookup(ProgressStore store, ServerPlayer player) {
		return new ProgressLookup() {
			@Override public OwnerProgress forQuest(Quest quest) {
				// The owner is resolved on every call, so it follows the player's team as it is
				// when each lookup happens.
				return store.owner(Owners.of(player, quest));
			}

			@Override public Set<String> stages() {
				return Stages.list(player);
			}
		};
	}
}
