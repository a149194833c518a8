/*
 * Passes while the player's game mode is one of those listed under gamemode. The list is read
 * through Condition.oneOrMore and checked with a list lookup.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Passes while the player is in one of the game modes. */
public record GameModeCondition(List<GameType> gamemode) implements Condition {
  public static final MapCodec<GameModeCondition> CODEC = Condition.oneOrMore(GameType.CODEC)
      .fieldOf("gamemode")
      .xmap(GameModeCondition::new, GameModeCondition::gamemode);

  @Override
  public ConditionType<?> type() {
    return Conditions.GAMEMODE;
  }

  @Override
  public boolean test(ServerPlayer player) {
    // The mode is read from the player's server-side game mode holder, so it is the mode currently
    // set for this player.
    return this.gamemode.contains(player.gameMode.getGameModeForPlayer());
  }
}
