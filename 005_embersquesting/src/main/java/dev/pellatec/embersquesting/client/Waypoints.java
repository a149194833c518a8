package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.client.compat.MapCompat;
import dev.pellatec.embersquesting.progress.QuestState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * Waypoints the quest screens put on the player's map mod for located places, remembered per
 * quest; those asked to go once their quest is complete come off when it is.
 */
public final class Waypoints {
    /** A waypoint a quest put on the map, and whether it goes once the quest is complete. */
    private record Mark(GlobalPos pos, boolean removeOnComplete) {
    }

    private static final Map<String, List<Mark>> marks = new LinkedHashMap<>();
    @Nullable
    private static MapCompat map;
    private static boolean searched;


    private Waypoints() {
    }

    /** Marks {@code pos} on the map for the quest; nothing happens without a map mod. */
    public static void add(String questId, GlobalPos pos, String name, boolean removeOnComplete) {
        MapCompat target = map();
        if (target == null || has(questId, pos)) return;
        target.add(pos, name);
        marks.computeIfAbsent(questId, id -> new ArrayList<>()).add(new Mark(pos, removeOnComplete));
    }

    /** Whether the quest already marked {@code pos}. */
    public static boolean has(String questId, GlobalPos pos) {
        return marks.getOrDefault(questId, List.of()).stream().anyMatch(mark -> mark.pos().equals(pos));
    }

    /** The map mod that takes waypoints, found among the installed map integrations; null with none. */
    @Nullable
    public static MapCompat map() {
        if (!searched) {
            searched = true;
            map = ServiceLoader.load(MapCompat.class, Waypoints.class.getClassLoader()).findFirst().orElse(null);
        }
        return map;
    }

    /** Takes off the waypoints of quests now complete that asked for it; the client calls it on every change. */
    public static void changed() {
        if (map == null) return;
        marks.entrySet().removeIf(entry -> {
            QuestState state = ClientQuests.state(entry.getKey());
            if (state != QuestState.COMPLETED && state != QuestState.CLAIMED) return false;
            entry.getValue().removeIf(mark -> {
                if (mark.removeOnComplete()) map.remove(mark.pos());
                return mark.removeOnComplete();
            });
            return entry.getValue().isEmpty();
        });
    }
}
