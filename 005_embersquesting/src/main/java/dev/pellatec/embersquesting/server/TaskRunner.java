/*
 * Advances per-player quest task progress from server events. Each public event method wraps its
 * task callback in a Step, `run` picks the candidate quests, and `advance` computes and writes the
 * new values. `run` then marks the records started and dirty and fires the events. The static hook
 * index and the repeat and fail lists are shared caches, rebuilt whenever a different book
 * instance arrives. `tick` first resets due repeats, then checks failures, penalties and stages,
 * and only then advances tick-driven tasks. `submit` is a separate direct path guarded by
 * `refusal`.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side entry point for task progress. Hooks feed event calls in; each call walks the
 * hook-filtered quest index and advances every active quest. The tick hook also sweeps repeat
 * cooldowns and fail triggers.
 */
public final class TaskRunner {
    private TaskRunner() {}

    /**
     * Maps a task and its stored value to a proposed new value; callers clamp the result to
     * 0..target before comparing or storing it.
     */
    interface Step {
        long apply(Task task, long current);
    }

    /**
     * One task's move from one stored value to another. It is used both to write the record and to
     * report the progress event.
     */
    record Change(int index, long from, long to) {
    }

    /**
     * `finished` is always false while changes are only computed; `advance` rebuilds the record
     * with the real result of `finishIfDone` once the changes are applied.
     */
    record Advance(Quest quest, List<Change> changes, boolean finished) {
    }

    /**
     * Repeats reset before the fail checks run, and a reset record has startedAt -1, so it is no
     * longer started and skips the timer and leave-area triggers in the same tick.
     */
    public static void tick(ServerPlayer player) {
        repeats(player);
        failures(player);
        Penalties.sweep(player);
        Stages.poll(player);
        run(player, Task.Hook.TICK, (task, current) -> task.tick(player, current));
    }

    public static void kill(ServerPlayer player, LivingEntity killed, boolean indirect) {
        run(player, Task.Hook.KILL, (task, current) -> task.onKill(player, killed, indirect, current));
    }

    public static void useBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack stack) {
        run(player, Task.Hook.USE_BLOCK, (task, current) -> task.onUseBlock(player, pos, state, stack, current));
    }

    public static void useEntity(ServerPlayer player, Entity entity, ItemStack stack) {
        run(player, Task.Hook.USE_ENTITY, (task, current) -> task.onUseEntity(player, entity, stack, current));
    }

    public static void advancement(ServerPlayer player, Identifier id) {
        run(player, Task.Hook.ADVANCEMENT, (task, current) -> task.onAdvancement(player, id, current));
    }

    /** Credits the player toward every custom task matching the id, at most the task's target per call. */
    public static void custom(ServerPlayer player, String id, long amount) {
        // A malformed id parses to null and a non-positive amount credits nothing, so both return
        // before any quest is touched.
        Identifier target = Identifier.tryParse(id);
        if (target == null || amount <= 0) {
            return;
        }
        QuestBook book = ServerQuests.book();
        // Custom ids are not a hook, so every quest in the book is a candidate. Example: current
        // 3, target 10, amount 50 gives 3 + min(50, 10) = 13, and clamping stores 10.
        run(player, book, book.quests().values(), (task, current) ->
                custom(player, task, target) ? current + Math.min(amount, task.target()) : current);
    }

    private static boolean custom(ServerPlayer player, Task task, Identifier id) {
        // Conditioned wrappers are peeled recursively, and every wrapper's condition must pass
        // before the inner custom task's id is compared.
        if (task instanceof ConditionedTask gated) {
            return gated.test(player) && custom(player, gated.inner(), id);
        }
        return task instanceof CustomTask custom && custom.matches(id);
    }

    /** Submits one task directly; returns the refusal, or null when the submission was accepted. */
    @Nullable
    public static Refusal submit(ServerPlayer player, String ref, int index) {
        QuestBook book = ServerQuests.book();
        Quest quest = book.quest(ref);
        if (quest == null) {
            return Refusal.NOT_VISIBLE;
        }
        // The owner id depends on the quest's scope, so a shared quest resolves to one shared
        // record rather than the submitting player's own record.
        UUID owner = Owners.of(player, quest);
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress own = store.owner(owner).get(quest.id());
        // Visibility is supplied lazily, so the visible book is built only when the quest is
        // inactive and the refusal must choose between its state and NOT_VISIBLE.
        Refusal refusal = refusal(quest, index,
                Refusal.secret(quest, own, Editors.isEditor(player)),
                Progression.state(book, Owners.lookup(store, player), quest, null),
                () -> ServerQuests.visibleBook(player).quest(quest.id()) != null);
        if (refusal != null) {
            return refusal;
        }
        // The record is created only after every refusal has passed, so a refused submission
        // leaves no empty record behind.
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        if (quest.taskLocked(index, progress.tasks)) {
            return Refusal.LOCKED;
        }
        Task task = quest.tasks().get(index);
        long before = progress.tasks[index];
        // Clamping keeps the submitted value within 0..target, so an overshooting submission
        // cannot exceed the task's target.
        long after = clamp(task.submit(player, before), task);
        // An unchanged value still counts as accepted and returns null, but it starts nothing,
        // saves nothing and fires no event.
        if (after != before) {
            progress.tasks[index] = after;
            QuestEngine.started(progress, player.level().getGameTime(), player.getUUID());
            boolean finished = QuestEngine.finishIfDone(quest, progress);
            store.markDirty(owner, quest.id());
            fire(player, owner, quest, List.of(new Change(index, before, after)), finished);
        }
        return null;
    }

    private static void run(ServerPlayer player, Task.Hook hook, Step advance) {
        QuestBook book = ServerQuests.book();
        // Only quests that have at least one task listening to this hook are walked.
        run(player, book, quests(book, hook), advance);
    }

    private static void run(ServerPlayer player, QuestBook book, Collection<Quest> candidates, Step advance) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        // Non-solo quests share one record, so their progress may only be raised
        for (Advance moved : advance(book, candidates, Owners.lookup(store, player),
                quest -> Owners.scope(quest) != Scope.SOLO, advance)) {
            Quest quest = moved.quest;
            UUID owner = Owners.of(player, quest);
            // `advance` has already written the new values into the records; this only stamps the
            // start time and starting player and schedules the record for saving.
            QuestEngine.started(store.owner(owner).getOrCreate(quest), player.level().getGameTime(), player.getUUID());
            store.markDirty(owner, quest.id());
            fire(player, owner, quest, moved.changes, moved.finished);
        }
    }

    // Cached per book instance; rebuilt whenever the book changes
    private static QuestBook indexed;
    /**
     * EnumMap keyed by hook. A hook with no listening quest has no entry, so lookups fall back to
     * an empty list.
     */
    private static Map<Task.Hook, List<Quest>> index = Map.of();
    private static List<Quest> repeating = List.of();
    private static List<Quest> failing = List.of();

    static List<Quest> quests(QuestBook book, Task.Hook hook) {
        reindex(book);
        return index.getOrDefault(hook, List.of());
    }

    private static void reindex(QuestBook book) {
        // The check compares instances, not contents, so the caches are rebuilt only when a
        // different book object is passed in.
        if (book != indexed) {
            index = index(book);
            repeating = book.quests().values().stream().filter(each -> each.repeat().isPresent()).toList();
            failing = book.quests().values().stream().filter(each -> each.fail().isPresent()).toList();
            indexed = book;
        }
    }

    /**
     * One book walk answers every hook: events resolve their affected quests by a map lookup.
     */
    static Map<Task.Hook, List<Quest>> index(QuestBook book) {
        Map<Task.Hook, List<Quest>> index = new EnumMap<>(Task.Hook.class);
        for (Quest quest : book.quests().values()) {
            // A quest is added at most once per hook however many of its tasks listen, and the
            // lists keep the book's iteration order.
            for (Task.Hook hook : Task.Hook.values()) {
                if (quest.tasks().stream().anyMatch(task -> task.hooks().contains(hook))) {
                    index.computeIfAbsent(hook, key -> new ArrayList<>()).add(quest);
                }
            }
        }
        return index;
    }

    /**
     * Computes every quest's changes first, keeps only active quests, then applies them in order.
     * Once a quest finishes, later quests are applied only while their deps are still met.
     */
    static List<Advance> advance(QuestBook book, Collection<Quest> candidates, ProgressLookup lookup,
            Predicate<Quest> raiseOnly, Step advance) {
        List<Advance> computed = new ArrayList<>();
        for (Quest quest : candidates) {
            // For shared-scope quests, a proposed change that lowers a value is dropped. Example:
            // before 5, after 3 is discarded, while 5 to 7 is kept.
            boolean raising = raiseOnly.test(quest);
            QuestProgress progress = lookup.forQuest(quest).get(quest.id());
            List<Change> changes = null;
            // a sequential quest advances that quest's open task only
            int lane = quest.sequential() ? quest.openTask(progress == null ? null : progress.tasks) : -1;
            for (int i = 0; i < quest.tasks().size(); i++) {
                if (lane >= 0 && i != lane) {
                    continue;
                }
                Task task = quest.tasks().get(i);
                // A missing record reads as all zeros here and is not created, so quests whose
                // tasks do not move create nothing.
                long before = progress == null ? 0L : progress.tasks[i];
                long after = clamp(advance.apply(task, before), task);
                if (after != before && (!raising || after >= before)) {
                    changes = changes == null ? new ArrayList<>() : changes;
                    changes.add(new Change(i, before, after));
                }
            }
            if (changes != null) {
                computed.add(new Advance(quest, changes, false));
            }
        }
        // Activity is judged before any change is applied, so one quest finishing during this pass
        // cannot make another quest active within the same call.
        List<Advance> active = computed.stream()
                .filter(move -> active(book, lookup, move.quest)).toList();
        List<Advance> settled = new ArrayList<>();
        boolean anyFinished = false;
        for (Advance move : active) {
            Quest quest = move.quest;
            // After the first quest finishes in this pass, each later quest is checked against its
            // deps again using the records as they now stand, and skipped if they no longer hold.
            if (anyFinished && !Progression.depsMet(book, lookup, quest.deps())) {
                continue;
            }
            // the record is created only once a change actually lands
            QuestProgress progress = lookup.forQuest(quest).getOrCreate(quest);
            for (Change change : move.changes) {
                progress.tasks[change.index] = change.to;
            }
            // The finished flag comes from `finishIfDone` on the updated record, and a single
            // finish turns on the deps re-check for every quest that follows.
            Advance applied = new Advance(quest, move.changes, QuestEngine.finishIfDone(quest, progress));
            anyFinished |= applied.finished;
            settled.add(applied);
        }
        return settled;
    }

    private static void fire(ServerPlayer player, UUID owner, Quest quest, List<Change> changes, boolean finished) {
        // One progress event is fired per change in task order, and the finished event comes last,
        // after all the task events.
        for (Change change : changes) {
            QuestEvents.taskProgress(player, owner, quest, change.index, change.from, change.to);
        }
        if (finished) {
            QuestEvents.finished(player.level().getServer(), player, owner, quest);
        }
    }

    /** Resets completed repeatable quests whose cooldown has passed. */
    private static void repeats(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        // Repeat cooldowns use wall-clock milliseconds, while the fail timers below use game
        // ticks.
        long now = System.currentTimeMillis();
        reindex(ServerQuests.book());
        for (Quest quest : repeating) {
            UUID owner = Owners.of(player, quest);
            QuestProgress progress = store.owner(owner).get(quest.id());
            if (progress == null || !progress.completed) {
                continue;
            }
            Scope scope = Owners.scope(quest);
            if (!due(quest, progress, scope, sharers(player, scope, owner), now)) {
                continue;
            }
            // A fresh zeroed array sized to the quest's current task count replaces the old
            // values, and the remaining fields return to their unstarted, unaccepted defaults.
            progress.tasks = new long[quest.tasks().size()];
            progress.completed = false;
            progress.claimedBy.clear();
            progress.autoClaimedBy.clear();
            progress.completedAt = 0L;
            progress.accepted = false;
            progress.startedAt = -1L;
            progress.startedBy = null;
            store.markDirty(owner, quest.id());
        }
    }

    private static Collection<UUID> sharers(ServerPlayer player, Scope scope, UUID owner) {
        // TEAM counts only members who are online on this server; SERVER counts every online
        // player, whatever the owner id.
        return switch (scope) {
            case SOLO -> Set.of();
            case TEAM -> TeamProviders.current().members(owner).stream()
                    .filter(member -> player.level().getServer().getPlayerList().getPlayer(member) != null).toList();
            case SERVER -> player.level().getServer().getPlayerList().getPlayers().stream()
                    .map(Entity::getUUID).toList();
        };
    }

    /**
     * Due once the cooldown since completion has passed and, when rewards must be claimed, every
     * online sharer has claimed.
     */
    static boolean due(Quest quest, QuestProgress progress, Scope scope, Collection<UUID> online, long now) {
        // A completedAt of 0 is the value a reset leaves behind, so a record must carry a real
        // completion time before its cooldown can run.
        if (progress.completed && progress.completedAt > 0) {
            // A solo quest waits on any reward at all; a shared quest waits only on rewards that
            // must be claimed by hand.
            boolean waitsForClaims = scope == Scope.SOLO
                    ? !quest.rewards().isEmpty()
                    : quest.rewards().stream().anyMatch(reward -> reward.auto() == Reward.Auto.MANUAL);
            // An empty claim set blocks the repeat even when no sharer is online, so at least one
            // claim is always required.
            if (waitsForClaims && (progress.claimedBy.isEmpty() || !progress.claimedBy.containsAll(online))) {
                return false;
            }
            Repeat repeat = quest.repeat().get();
            // Example: completedAt 1,000,000 ms and a 300 s cooldown make the quest due at
            // 1,300,000 ms or later.
            return now >= progress.completedAt + repeat.cooldownSeconds() * 1000L;
        }
        return false;
    }

    /**
     * Runs pending retries for unfinished records, then checks timer and leave-area triggers for
     * started ones.
     */
    private static void failures(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        long now = player.level().getGameTime();
        reindex(ServerQuests.book());
        for (Quest quest : failing) {
            UUID owner = Owners.of(player, quest);
            QuestProgress progress = store.owner(owner).get(quest.id());
            if (progress == null || progress.completed) {
                continue;
            }
            Fail fail = quest.fail().get();
            // Retries run for every unfinished record, including ones that have not started yet,
            // and the record is saved only when `retry` reports a change.
            if (QuestEngine.retry(fail, progress, now)) {
                store.markDirty(owner, quest.id());
            }
            if (!progress.started()) {
                continue;
            }
            for (FailTrigger trigger : fail.on()) {
                // `&&` binds tighter than `||`, so an expired timer fails the quest on its own. A
                // leave-area trigger needs the player to be outside the area and the area to bind
                // this player.
                if (trigger instanceof FailTrigger.Timer timer && timer.expired(progress.startedAt, now)
                        || trigger instanceof FailTrigger.LeaveArea area
                        && !area.inside(player.level().dimension(), player.blockPosition())
                        && QuestEngine.bound(area, Owners.scope(quest),
                        progress.startedBy, player.getUUID())) {
                    // The first trigger whose fail call succeeds ends the loop, so later triggers
                    // are not checked for that quest on this tick.
                    if (QuestEngine.fail(player, quest.id(), trigger)) {
                        break;
                    }
                }
            }
        }
    }

    /** Whether the quest can take progress for this lookup. */
    private static boolean active(QuestBook book, ProgressLookup lookup, Quest quest) {
        return active(Progression.state(book, lookup, quest, null), quest);
    }

    /**
     * A secret refusal comes first; an inactive quest reports its state when visible and reads as
     * not visible otherwise; an invalid or non-submittable task reports a state change.
     */
    @Nullable
    static Refusal refusal(Quest quest, int index, @Nullable Refusal secret, QuestState state,
                           BooleanSupplier visible) {
        // The secret check comes first, so a hidden quest never exposes its state or task
        // validity.
        if (secret != null) {
            return secret;
        }
        if (!active(state, quest)) {
            return visible.getAsBoolean() ? Refusal.of(state) : Refusal.NOT_VISIBLE;
        }
        // A bad index or a task that cannot be submitted reads as STATE_CHANGED, which fits a
        // client whose view of the quest is out of date.
        return index < 0 || index >= quest.tasks().size() || !quest.tasks().get(index).submittable()
                ? Refusal.STATE_CHANGED
                : null;
    }

    /** Engine work may only flow through an active quest. */
    private static boolean active(QuestState state, Quest quest) {
        // AVAILABLE counts as active only for quests that do not need to be accepted; a quest that
        // does need acceptance takes progress only once it is IN_PROGRESS.
        return state == QuestState.IN_PROGRESS
                || state == QuestState.AVAILABLE && !quest.accept();
    }

    private static long clamp(long value, Task task) {
        // Example: with target 10, a value of 13 becomes 10 and a value of -2 becomes 0.
        return Math.clamp(value, 0L, task.target());
    }
}
