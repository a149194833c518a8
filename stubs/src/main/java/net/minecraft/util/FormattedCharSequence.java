// Stand-in for Minecraft's styled character sequence: feeds its characters, each with a style, to a sink.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int pos = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(pos++, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) {
                if (!p.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** A component's own text in its style, then each sibling in its style laid over the parent's. */
    static FormattedCharSequence fromComponent(Component component) {
        return fromComponent(component, Style.EMPTY);
    }

    private static FormattedCharSequence fromComponent(Component component, Style parent) {
        Style style = component.getStyle().applyTo(parent);
        List<FormattedCharSequence> parts = new ArrayList<>();
        parts.add(forward(component.getContents().resolve(), style));
        for (Component sibling : component.getSiblings()) {
            parts.add(fromComponent(sibling, style));
        }
        return composite(parts);
    }

    /** The plain text of a sequence. */
    static String plainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((pos, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}
