// Stand-in for Minecraft's outcome of using an item or a block: done (the hand swings), passed on, or refused.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
