// Stand-in for the game's typed-character event: the code point and modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
