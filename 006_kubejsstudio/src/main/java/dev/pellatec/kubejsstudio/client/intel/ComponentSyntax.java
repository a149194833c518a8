package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexing of item component literals such as {@code id[key=value,!other]}.
 *
 * <p>Keys only count at the top level of the bracketed list, so nested {@code [ ]}/{@code { }}/{@code ( )}
 * values are skipped by tracking bracket depth.
 */
public final class ComponentSyntax {

    /** A component id and where it starts in the literal. */
    public record Key(String id, int start) {
    }

    /** Every component key in {@code lit}, top level only. */
    public static List<Key> keys(String lit) {
        List<Key> out = new ArrayList<>();
        int depth = 0, start = -1;
        for (int i = 0; i < lit.length(); i++) {
            char c = lit.charAt(i);
            if (c == '[' || c == '{' || c == '(') {
                depth++;
                // Only a '[' that opens depth 1 starts a key. Any deeper opener clears start, so
                // nested values are never read as keys.
                start = depth == 1 && c == '[' ? i + 1 : -1;
            } else if (c == ']' || c == '}' || c == ')') {
                // A closer can end a key with no value, such as "!other" in "id[a=1,!other]".
                if (start >= 0) add(out, lit, start, i);
                depth--;
                start = -1;
            } else if (depth == 1 && c == ',') {
                if (start >= 0) add(out, lit, start, i);
                start = i + 1;
            } else if (depth == 1 && c == '=') {
                // the rest of this entry is a value, not part of the key
                if (start >= 0) add(out, lit, start, i);
                start = -1;
            }
        }
        // For example, "id[foo" yields key "foo" at 3.
        if (start >= 0) add(out, lit, start, lit.length()); // an unclosed entry still names a key
        return out;
    }

    /** Where a component key being typed begins, or -1. */
    public static int fragmentStart(String content) {
        // A '[' at index 0 or no '[' at all gives -1.
        if (content.indexOf('[') <= 0) return -1;       // needs an item id before the bracket
        List<Key> keys = keys(content);
        if (keys.isEmpty()) return -1;
        // only complete when the last key runs to the end of what's typed
        Key last = keys.get(keys.size() - 1);
        // "id[a=1,ca" gives 7, since "ca" ends at length 9. "id[a=1" gives -1, since the key "a"
        // ends at 4.
        return last.start() + last.id().length() == content.length() ? last.start() : -1;
    }

    private static void add(List<Key> out, String lit, int s, int e) {
        while (s < e && (lit.charAt(s) == ' ' || lit.charAt(s) == '!')) s++;   // `!` removes a component
        while (e > s && lit.charAt(e - 1) == ' ') e--;
        out.add(new Key(lit.substring(s, e), s));
    }

    private ComponentSyntax() {}
}
