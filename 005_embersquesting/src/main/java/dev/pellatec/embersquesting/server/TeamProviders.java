package dev.pellatec.embersquesting.server;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The bridge to whatever groups players into teams. Without a team mod every player is a team
 * of one, led by themself, whose id is their own UUID.
 */
public final class TeamProviders {

    /** Answers who is on which team. */
    public interface TeamProvider {
        /** The id of the player's team. */
        UUID teamOf(ServerPlayer player);

        /** The leader of a team. */
        UUID owner(UUID team);

        /** Everyone on a team, online or not. */
        Collection<UUID> members(UUID team);
    }

    /** Each player alone. */
    private static final TeamProvider SOLO = new TeamProvider() {
        @Override
        public UUID teamOf(ServerPlayer player) {
            return player.getUUID();
        }

        @Override
        public UUID owner(UUID team) {
            return team;
        }

        @Override
        public Collection<UUID> members(UUID team) {
            return List.of(team);
        }
    };

    private TeamProviders() {
    }

    /** The provider in use. */
    public static TeamProvider current() {
        return SOLO;
    }
}
