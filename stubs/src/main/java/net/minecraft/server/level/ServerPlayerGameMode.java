// Stand-in for Minecraft's game mode of a server player.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return mode;
    }

    /** Sets the game mode; whether it changed. */
    public boolean changeGameModeForPlayer(GameType mode) {
        GameType old = this.mode;
        this.mode = mode;
        return old != mode;
    }
}
