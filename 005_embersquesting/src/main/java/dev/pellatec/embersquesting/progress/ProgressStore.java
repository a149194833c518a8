package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The world's quest progress, for every owner, saved with the overworld. Changed records are
 * collected until {@link #drainDirty()} so they can be sent to the players they concern.
 */
public final class ProgressStore extends SavedData {
    private final Map<UUID, OwnerProgress> owners = new HashMap<>();
    /** The task signature each quest had when its progress was last fitted to it. */
    final Map<String, String> signatures = new HashMap<>();
    /** Records changed since the last drain, by owner. Not saved. */
    private final Map<UUID, Set<String>> dirty = new LinkedHashMap<>();

    private static final Codec<ProgressStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(QuestProgress.UUID_CODEC, OwnerProgress.CODEC).optionalFieldOf("owners", Map.of())
                    .forGetter(store -> store.owners),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("signatures", Map.of())
                    .forGetter(store -> store.signatures)
    ).apply(instance, (owners, signatures) -> {
        ProgressStore store = new ProgressStore();
        store.owners.putAll(owners);
        store.signatures.putAll(signatures);
        return store;
    }));

    private static final SavedDataType<ProgressStore> TYPE =
            new SavedDataType<>("embersquesting_progress", ProgressStore::new, CODEC, null);

    public static ProgressStore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The owner's progress, made empty on first use. */
    public OwnerProgress owner(UUID owner) {
        return owners.computeIfAbsent(owner, key -> new OwnerProgress());
    }

    /** Every owner with progress. */
    Map<UUID, OwnerProgress> owners() {
        return owners;
    }

    /** Notes a changed record, to be saved and sent. */
    public void markDirty(UUID owner, String questId) {
        dirty.computeIfAbsent(owner, key -> new LinkedHashSet<>()).add(questId);
        setDirty();
    }

    /** The records changed since the last call, by owner; the list starts over empty. */
    public Map<UUID, Set<String>> drainDirty() {
        Map<UUID, Set<String>> drained = new LinkedHashMap<>(dirty);
        dirty.clear();
        return drained;
    }

    /**
     * Drops the records of the quests, each under the owner the function gives. Returns how many
     * records there were to drop.
     */
    public int reset(Collection<Quest> quests, Function<Quest, UUID> owner) {
        int dropped = 0;
        for (Quest quest : quests) {
            UUID id = owner.apply(quest);
            if (owner(id).quests.remove(quest.id()) != null) {
                dropped++;
                markDirty(id, quest.id());
            }
        }
        return dropped;
    }

    /** Forgets the player's used once-only clicks that belong to the given quests and chapters. */
    public void forgetActions(UUID player, Set<String> ownerIds) {
        if (owner(player).usedActions.removeIf(used -> ownerIds.contains(used.substring(0, Math.max(0, used.lastIndexOf('#')))))) {
            setDirty();
        }
    }
}
