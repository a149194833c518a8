package dev.pellatec.embersquesting.quest.text;

import dev.pellatec.embersquesting.quest.ClickAction;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/**
 * The markup of description text: {@code §} formatting codes (as in signs and books), and links
 * written {@code [label](action:value)}, where action is one of {@link ClickAction#ACTIONS}. A
 * link ending in {@code |once} works once per player. A backslash makes the next character
 * plain text.
 *
 * <pre>{@code §6Gold§r text, then [the next quest](open_quest:intro/next) and [a gift](run_command:/give @s apple|once)}</pre>
 */
public final class Markup {
    private Markup() {
    }

    /**
     * The text as spans. With {@code styled} false every span keeps the empty style, which is all
     * a caller that only wants the click actions needs.
     */
    public static List<Span> parse(String text, boolean styled) {
        List<Span> spans = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style style = Style.EMPTY;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                run.append(text.charAt(i + 1));
                i += 2;
            } else if (c == '§' && i + 1 < text.length()) {
                flush(spans, run, style);
                if (styled) {
                    style = format(style, text.charAt(i + 1));
                }
                i += 2;
            } else if (c == '[' && link(text, i) instanceof Link link) {
                flush(spans, run, style);
                // The label keeps the current style; its own codes apply inside it only.
                Style inner = style;
                for (Span span : parse(link.label, styled)) {
                    spans.add(new Span(span.text(), styled ? span.style().applyTo(inner) : Style.EMPTY, link.click));
                }
                i = link.end;
            } else {
                run.append(c);
                i++;
            }
        }
        flush(spans, run, style);
        return spans;
    }

    /** The text without codes and link targets, as a reader sees it. */
    public static String plain(String text) {
        StringBuilder out = new StringBuilder();
        for (Span span : parse(text, false)) {
            out.append(span.text());
        }
        return out.toString();
    }

    /** A link found in the text: its label, its action and where the text goes on after it. */
    private record Link(String label, ClickAction click, int end) {
    }

    /** The link starting at {@code start}, or null when the text there is no link. */
    private static @Nullable Link link(String text, int start) {
        int close = text.indexOf("](", start);
        int end = close < 0 ? -1 : text.indexOf(')', close + 2);
        if (end < 0) {
            return null;
        }
        String target = text.substring(close + 2, end);
        boolean once = target.endsWith("|once");
        if (once) {
            target = target.substring(0, target.length() - "|once".length());
        }
        int colon = target.indexOf(':');
        // A target with no known action before its colon is no link; it stays as text.
        if (colon < 0 || !ClickAction.ACTIONS.contains(target.substring(0, colon))) {
            return null;
        }
        return new Link(text.substring(start + 1, close),
                new ClickAction(target.substring(0, colon), target.substring(colon + 1), once), end + 1);
    }

    private static void flush(List<Span> spans, StringBuilder run, Style style) {
        if (!run.isEmpty()) {
            spans.add(new Span(run.toString(), style, null));
            run.setLength(0);
        }
    }

    /** The style after the code {@code §code}: a colour starts afresh, {@code r} resets. */
    private static Style format(Style style, char code) {
        ChatFormatting formatting = ChatFormatting.getByCode(code);
        if (formatting == null) {
            return style;
        }
        if (formatting == ChatFormatting.RESET) {
            return Style.EMPTY;
        }
        return formatting.isColor() ? Style.EMPTY.withColor(formatting) : style.applyFormat(formatting);
    }
}
