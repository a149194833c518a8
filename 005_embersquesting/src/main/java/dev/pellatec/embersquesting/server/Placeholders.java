package dev.pellatec.embersquesting.server;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fills the placeholders of a quest-run command: {@code {player}} (the player's name),
 * {@code {uuid}} (their UUID) and {@code {id}} (the quest or chapter the command belongs to).
 */
public final class Placeholders {

    private Placeholders() {
    }

    public static String apply(String command, ServerPlayer player, String owner) {
        return command.replace("{player}", player.getScoreboardName())
                .replace("{uuid}", player.getUUID().toString())
                .replace("{id}", owner);
    }
}
