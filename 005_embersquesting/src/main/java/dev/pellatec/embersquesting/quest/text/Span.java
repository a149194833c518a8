package dev.pellatec.embersquesting.quest.text;

import dev.pellatec.embersquesting.quest.ClickAction;

import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/** One run of description text in one style, clickable when it has an action. */
public record Span(String text, Style style, @Nullable ClickAction click) {
    /** Unstyled text that does nothing when clicked. */
    public static Span plain(String text) {
        return new Span(text, Style.EMPTY, null);
    }
}
