package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One owner's progress on one quest. Mutable: the engine changes it in place and then marks it
 * dirty in the {@link ProgressStore}.
 */
public final class QuestProgress {
    /** Progress per task, index-aligned with the quest's tasks. */
    public long[] tasks;
    public boolean accepted;
    /** Game tick the quest started at; -1 while not started. */
    public long startedAt = -1;
    public @Nullable UUID startedBy;
    public boolean completed;
    /** How many times it was completed, repeats included. */
    public int completions;
    /** Wall-clock milliseconds of the last completion; 0 for none. */
    public long completedAt;
    /** Game tick of the failure waiting to be retried; -1 for none. */
    public long failedAt = -1;
    public int failures;
    /** Players who claimed the rewards by hand. */
    public Set<UUID> claimedBy = new HashSet<>();
    /** Players who were given the automatic rewards. */
    public Set<UUID> autoClaimedBy = new HashSet<>();

    static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);
    private static final Codec<Set<UUID>> UUIDS = UUID_CODEC.listOf().xmap(HashSet::new, List::copyOf);

    public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.listOf().optionalFieldOf("tasks", List.of()).forGetter(p -> Arrays.stream(p.tasks).boxed().toList()),
            Codec.BOOL.optionalFieldOf("accepted", false).forGetter(p -> p.accepted),
            Codec.LONG.optionalFieldOf("started_at", -1L).forGetter(p -> p.startedAt),
            UUID_CODEC.optionalFieldOf("started_by").forGetter(p -> Optional.ofNullable(p.startedBy)),
            Codec.BOOL.optionalFieldOf("completed", false).forGetter(p -> p.completed),
            Codec.INT.optionalFieldOf("completions", 0).forGetter(p -> p.completions),
            Codec.LONG.optionalFieldOf("completed_at", 0L).forGetter(p -> p.completedAt),
            Codec.LONG.optionalFieldOf("failed_at", -1L).forGetter(p -> p.failedAt),
            Codec.INT.optionalFieldOf("failures", 0).forGetter(p -> p.failures),
            UUIDS.optionalFieldOf("claimed_by", Set.of()).forGetter(p -> p.claimedBy),
            UUIDS.optionalFieldOf("auto_claimed_by", Set.of()).forGetter(p -> p.autoClaimedBy)
    ).apply(instance, (tasks, accepted, startedAt, startedBy, completed, completions, completedAt, failedAt,
            failures, claimedBy, autoClaimedBy) -> {
        QuestProgress progress = new QuestProgress(tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            progress.tasks[i] = tasks.get(i);
        }
        progress.accepted = accepted;
        progress.startedAt = startedAt;
        progress.startedBy = startedBy.orElse(null);
        progress.completed = completed;
        progress.completions = completions;
        progress.completedAt = completedAt;
        progress.failedAt = failedAt;
        progress.failures = failures;
        progress.claimedBy = new HashSet<>(claimedBy);
        progress.autoClaimedBy = new HashSet<>(autoClaimedBy);
        return progress;
    }));

    public QuestProgress(int tasks) {
        this.tasks = new long[tasks];
    }

    public boolean started() {
        return startedAt >= 0;
    }

    /** A copy that shares nothing with this one. */
    public QuestProgress copy() {
        QuestProgress copy = new QuestProgress(0);
        copy.tasks = tasks.clone();
        copy.accepted = accepted;
        copy.startedAt = startedAt;
        copy.startedBy = startedBy;
        copy.completed = completed;
        copy.completions = completions;
        copy.completedAt = completedAt;
        copy.failedAt = failedAt;
        copy.failures = failures;
        copy.claimedBy = new HashSet<>(claimedBy);
        copy.autoClaimedBy = new HashSet<>(autoClaimedBy);
        return copy;
    }
}
