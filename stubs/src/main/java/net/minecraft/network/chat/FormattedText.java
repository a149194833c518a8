// Stand-in for Minecraft's formatted text: anything that yields plain text, piece by piece with its style.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    String getString();

    /** Takes each piece of a text with its style; a value stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
