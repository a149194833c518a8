// Stand-in for Minecraft's statistics: the custom kind and the custom stats the data names.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier JUMP = register("jump");
    public static final Identifier PLAY_TIME = register("play_time");
    public static final Identifier WALK_ONE_CM = register("walk_one_cm");

    private Stats() {
    }

    public static void bootstrap() {
    }

    private static Identifier register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
    }
}
