// Stand-in for Minecraft's scoreboard team.
package net.minecraft.world.scores;

public record PlayerTeam(String getName) {
}
