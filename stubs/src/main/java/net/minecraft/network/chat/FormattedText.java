// Stand-in for Minecraft's formatted text: anything that yields plain text.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
