// Stand-in for Minecraft's score holder: what scores are kept for, by name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();
}
