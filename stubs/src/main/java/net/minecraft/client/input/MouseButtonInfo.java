// Stand-in for the game's mouse button info: which button and the modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
