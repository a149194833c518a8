package dev.pellatec.embersquesting.server;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Forwards player events to task progress.
 */
public final class TaskEvents {

    /**
     * Holds only static forwarders and is never instantiated.
     */
    private TaskEvents() {}

    /** Polls the player's state. */
    public static void tick(ServerPlayer player) {
        TaskRunner.tick(player);
    }

    /** A kill by the player. */
    public static void kill(ServerPlayer killer, LivingEntity killed, boolean indirect) {
        // The indirect flag is passed through as is. TaskRunner decides what it counts for.
        TaskRunner.kill(killer, killed, indirect);
    }

    /** An advancement earned. */
    public static void advancement(ServerPlayer player, Identifier advancement) {
        TaskRunner.advancement(player, advancement);
    }
}
