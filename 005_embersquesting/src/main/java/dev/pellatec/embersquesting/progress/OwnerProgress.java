package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** All progress of one owner: a player, a team or the server. */
public final class OwnerProgress {
    final Map<String, QuestProgress> quests = new LinkedHashMap<>();
    /** Once-only click actions already used, as {@code <quest or chapter id>#<action key>}. */
    public final Set<String> usedActions = new HashSet<>();
    /** Fail consequences waiting for members who were offline, by member: the failed quests' ids. */
    public final Map<UUID, Set<String>> pending = new HashMap<>();
    /** The game stages the owner holds. */
    public final Set<String> stages = new LinkedHashSet<>();

    static final Codec<OwnerProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, QuestProgress.CODEC).optionalFieldOf("quests", Map.of())
                    .forGetter(owner -> owner.quests),
            Codec.STRING.listOf().optionalFieldOf("used_actions", List.of())
                    .forGetter(owner -> List.copyOf(owner.usedActions)),
            Codec.unboundedMap(QuestProgress.UUID_CODEC, Codec.STRING.listOf()).optionalFieldOf("pending", Map.of())
                    .forGetter(owner -> {
                        Map<UUID, List<String>> out = new LinkedHashMap<>();
                        owner.pending.forEach((member, ids) -> out.put(member, List.copyOf(ids)));
                        return out;
                    }),
            Codec.STRING.listOf().optionalFieldOf("stages", List.of()).forGetter(owner -> List.copyOf(owner.stages))
    ).apply(instance, (quests, used, pending, stages) -> {
        OwnerProgress owner = new OwnerProgress();
        owner.quests.putAll(quests);
        owner.usedActions.addAll(used);
        pending.forEach((member, ids) -> owner.pending.put(member, new LinkedHashSet<>(ids)));
        owner.stages.addAll(stages);
        return owner;
    }));

    public @Nullable QuestProgress get(String questId) {
        return quests.get(questId);
    }

    /** The quest's record, made with one slot per task when there is none yet. */
    public QuestProgress getOrCreate(Quest quest) {
        return quests.computeIfAbsent(quest.id(), id -> new QuestProgress(quest.tasks().size()));
    }

    /** Sets the quest's record, as a copy sent by the server is. */
    public void put(String questId, QuestProgress progress) {
        quests.put(questId, progress);
    }

    /** Keeps a failed quest's consequences for a member who is offline now. */
    public void pend(UUID member, String questId) {
        pending.computeIfAbsent(member, key -> new LinkedHashSet<>()).add(questId);
    }
}
