// Stand-in for the game's text helpers: a list of values as one text, joined by a separator.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

/**
 * Joins texts with a separator; the game's default separator is grey, this one unstyled.
 */
public final class ComponentUtils {
    public static final Component DEFAULT_SEPARATOR = Component.literal(", ");

    private ComponentUtils() {
    }

    public static <T> Component formatList(Collection<? extends T> values, Function<T, Component> name) {
        return formatList(values, DEFAULT_SEPARATOR, name);
    }

    public static <T> MutableComponent formatList(Collection<? extends T> values, Component separator, Function<T, Component> name) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T value : values) {
            if (!first) {
                out.append(separator);
            }
            out.append(name.apply(value));
            first = false;
        }
        return out;
    }
}
