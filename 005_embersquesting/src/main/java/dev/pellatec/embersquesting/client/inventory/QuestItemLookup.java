package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Which quests want an item: open quests with an item task whose match accepts it. */
public final class QuestItemLookup {
    private QuestItemLookup() {
    }

    /**
     * The available and underway quests with an item task that {@code accepts}; quests underway
     * first, then by id, so the same item always lists its quests in the same order.
     */
    public static List<Quest> matching(Collection<Quest> quests, Function<String, QuestState> state,
                                       Predicate<ItemMatch> accepts) {
        return quests.stream()
                .filter(quest -> open(state.apply(quest.id())))
                .filter(quest -> quest.tasks().stream().anyMatch(task -> unwrap(task) instanceof ItemTask item
                        && accepts.test(item.match())))
                .sorted(Comparator.comparing((Quest quest) -> state.apply(quest.id()) != QuestState.IN_PROGRESS)
                        .thenComparing(Quest::id))
                .toList();
    }

    private static boolean open(QuestState state) {
        return state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS;
    }

    private static Task unwrap(Task task) {
        return task instanceof ConditionedTask gated ? gated.inner() : task;
    }
}
