// Stand-in for Minecraft's kind of statistic, keyed by a registry entry.
package net.minecraft.stats;

public class StatType<T> {
}
