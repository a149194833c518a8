// Stand-in for Minecraft's scoreboard: objectives with scores per holder, and teams.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class Scoreboard {
    /**
     * With no way to fill these maps, every lookup here gives null.
     */
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();

    @Nullable
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Nullable
    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Integer value = scores.getOrDefault(objective, Map.of()).get(holder.getScoreboardName());
        return value == null ? null : () -> value;
    }

    @Nullable
    public PlayerTeam getPlayersTeam(String player) {
        return teams.get(player);
    }
}
