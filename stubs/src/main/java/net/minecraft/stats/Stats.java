// Stand-in for Minecraft's statistics: the custom kind.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();

    private Stats() {
    }

    public static void bootstrap() {
    }
}
