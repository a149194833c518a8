package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Derives a quest's {@link QuestState} from its dependencies and the stored progress. */
public final class Progression {
    private Progression() {
    }

    /**
     * The quest's state. With a {@code player}, a completed quest reads as claimed once that
     * player claimed it; a quest with nothing to claim by hand reads as claimed for everyone.
     */
    public static QuestState state(QuestBook book, ProgressLookup lookup, Quest quest, @Nullable UUID player) {
        QuestProgress progress = lookup.forQuest(quest).get(quest.id());
        if (progress != null && progress.completed) {
            boolean claimed = player != null && progress.claimedBy.contains(player);
            boolean nothingToClaim = quest.rewards().stream().noneMatch(reward -> reward.auto() == Reward.Auto.MANUAL);
            return claimed || nothingToClaim ? QuestState.CLAIMED : QuestState.COMPLETED;
        }
        if (progress != null && progress.failedAt >= 0) {
            return QuestState.FAILED;
        }
        if (!depsMet(book, lookup, quest.deps())) {
            return QuestState.LOCKED;
        }
        if (progress != null && (progress.accepted || progress.started())) {
            return QuestState.IN_PROGRESS;
        }
        return QuestState.AVAILABLE;
    }

    /**
     * Whether the requirements hold: every {@code all} quest done, one {@code any} quest done
     * (when there are any), {@code minCount} of {@code min} done, and no {@code exclusive} quest
     * done. A ref that names no quest is never done.
     */
    public static boolean depsMet(QuestBook book, ProgressLookup lookup, Dependencies deps) {
        if (!deps.all().stream().allMatch(ref -> done(book, lookup, ref))) {
            return false;
        }
        if (!deps.any().isEmpty() && deps.any().stream().noneMatch(ref -> done(book, lookup, ref))) {
            return false;
        }
        if (deps.min().stream().filter(ref -> done(book, lookup, ref)).count() < deps.minCount()) {
            return false;
        }
        return deps.exclusive().stream().noneMatch(ref -> done(book, lookup, ref));
    }

    /**
     * The quests that count toward a chapter's or book's total: not optional, and not hidden
     * while still locked.
     */
    public static List<Quest> counted(QuestBook book, ProgressLookup lookup, Collection<Quest> quests) {
        return quests.stream()
                .filter(quest -> !quest.optional())
                .filter(quest -> quest.visibility() != Visibility.HIDDEN
                        || state(book, lookup, quest, null) != QuestState.LOCKED)
                .toList();
    }

    /** Whether the quest (id or alias) was completed, now or in an earlier round of a repeat. */
    public static boolean done(QuestBook book, ProgressLookup lookup, String questId) {
        Quest quest = book.quest(questId);
        if (quest == null) {
            return false;
        }
        QuestProgress progress = lookup.forQuest(quest).get(quest.id());
        return progress != null && (progress.completed || progress.completions > 0);
    }
}
