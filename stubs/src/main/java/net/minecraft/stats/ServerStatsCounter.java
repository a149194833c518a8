// Stand-in for Minecraft's per-player statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    /**
     * Kept in memory only, unlike Minecraft, which saves stats to a file.
     */
    private final Map<StatType<?>, Map<Object, Integer>> values = new HashMap<>();

    public <T> int getValue(StatType<T> type, T key) {
        return values.getOrDefault(type, Map.of()).getOrDefault(key, 0);
    }

    public <T> void increment(StatType<T> type, T key, int amount) {
        values.computeIfAbsent(type, k -> new HashMap<>()).merge(key, amount, Integer::sum);
    }
}
