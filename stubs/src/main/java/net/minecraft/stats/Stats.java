// Stand-in for Minecraft's statistics: the custom kind and the custom stats the stand-in game counts.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Stats {
    /**
     * CUSTOM is not registered as a stat type as in Minecraft, and only five custom stats exist.
     */
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier DEATHS = register("deaths");
    public static final Identifier MOB_KILLS = register("mob_kills");
    public static final Identifier DAMAGE_DEALT = register("damage_dealt");
    public static final Identifier DAMAGE_TAKEN = register("damage_taken");
    public static final Identifier PLAY_TIME = register("play_time");

    private Stats() {
    }

    public static void bootstrap() {
    }

    private static Identifier register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
    }
}
