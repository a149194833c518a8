// Stand-in for the game's frame timing: how far into the next tick a frame is drawn.
package net.minecraft.client;

public interface DeltaTracker {
    /** A frame drawn exactly on a tick. */
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
