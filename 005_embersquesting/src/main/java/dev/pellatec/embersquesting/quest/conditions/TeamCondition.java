/*
 * Compares the name of the player's scoreboard team with the configured name using exact,
 * case-sensitive equality. A player on no team fails.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/** Passes while the player is on the named scoreboard team. */
public record TeamCondition(String team) implements Condition {
  public static final MapCodec<TeamCondition> CODEC = Codec.STRING.fieldOf("team")
      .xmap(TeamCondition::new, TeamCondition::team);

  @Override
  public ConditionType<?> type() {
    return Conditions.TEAM;
  }

  @Override
  public boolean test(ServerPlayer player) {
    PlayerTeam team = player.getTeam();
    // getTeam is null for a player without a team, so that check comes first. Because
    // String.equals is used, "Red" does not match "red".
    return team != null && team.getName().equals(this.team);
  }
}
