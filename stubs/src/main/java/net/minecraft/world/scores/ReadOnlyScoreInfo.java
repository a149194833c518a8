// Stand-in for Minecraft's score value.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
