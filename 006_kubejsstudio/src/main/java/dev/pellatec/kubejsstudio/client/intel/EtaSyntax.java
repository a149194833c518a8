package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lexing of markup tags inside string literals.
 *
 * <p>{@code <lang:…>} does not fit the generic tag rule, so it is lexed separately as a
 * self-closing tag. Closing tags are {@code /}-prefixed, self-closing tags end with {@code />}.
 */
public final class EtaSyntax {

    /** One tag occurrence. {@code start}/{@code len} index back into the scanned literal. */
    public record Tag(String name, int start, int len, boolean closing, boolean selfClosing) {
    }

    /**
     * Possessive quantifiers stop backtracking on long or unmatched input. Group 1 is a leading
     * '/', group 2 the name and group 4 a trailing '/'.
     */
    private static final Pattern TAG = Pattern.compile(
            "<(/?)([a-zA-Z0-9_]++)((?:\\s++[a-zA-Z][a-zA-Z0-9]*+(?:[=:](?:[\"'][^\"']*+[\"']|[^\\s>/]++))?+)*+)(/?)>");
    private static final Pattern LANG = Pattern.compile("<lang:[^\\s>]++>");
    /** A name optionally followed by {@code =value} or {@code :value}. Values may be quoted. */
    private static final Pattern ATTR =
            Pattern.compile("([a-zA-Z][a-zA-Z0-9]*+)(?:[=:](?:[\"'][^\"']*+[\"']|[^\\s>/]++))?+");

    public static List<Tag> tags(String lit) {
        List<Tag> out = new ArrayList<>();
        Matcher lang = LANG.matcher(lit);
        while (lang.find()) out.add(new Tag("lang", lang.start(), lang.end() - lang.start(), false, true));
        Matcher m = TAG.matcher(lit);
        while (m.find())
            out.add(new Tag(m.group(2).toLowerCase(Locale.ROOT), m.start(), m.end() - m.start(),
                    "/".equals(m.group(1)), "/".equals(m.group(4))));
        // Sorting merges the two scans into literal order.
        out.sort((a, b) -> Integer.compare(a.start(), b.start()));
        return out;
    }

    /** Cheap whole-literal check for any markup. */
    public static boolean hasMarkup(String lit) {
        // The '<' test skips both regex scans for plain text.
        return lit.indexOf('<') >= 0 && !tags(lit).isEmpty();
    }

    /** Open tags left unclosed at end of literal, in opening order. */
    public static List<Tag> unclosed(String lit) {
        List<Tag> open = new ArrayList<>();
        for (Tag t : tags(lit)) {
            if (t.selfClosing()) continue;
            if (!t.closing()) open.add(t);
            else if (!open.isEmpty()) open.remove(open.size() - 1);
        }
        return open;
    }

    /**
     * Where a tag name being typed begins, or -1. Only while the open tag has no space yet;
     * skips the {@code /} of a closing tag.
     */
    public static int fragmentStart(String content) {
        int lt = openTagStart(content);
        // "a <bo" gives 3 and "a </bo" gives 4. Once a space follows the '<', the result is -1.
        return lt >= 0 && content.indexOf(' ', lt) < 0 ? lt + (content.startsWith("</", lt) ? 2 : 1) : -1;
    }

    /**
     * Where an argument being typed begins, or -1 - never the tag name itself. The argument is the
     * alphanumeric run after the last space inside the open tag.
     */
    public static int paramStart(String content) {
        int lt = openTagStart(content);
        if (lt < 0) return -1;
        int sp = content.lastIndexOf(' ');
        // A space before the '<' lies outside the tag.
        if (sp < lt) return -1;
        for (int i = sp + 1; i < content.length(); i++)
            if (!Character.isLetterOrDigit(content.charAt(i))) return -1;
        return sp + 1;
    }

    /** The lower-cased name of the tag open at the caret, or {@code null}. */
    public static String tagBeingTyped(String content) {
        int lt = openTagStart(content);
        if (lt < 0) return null;
        Matcher m = ATTR.matcher(content.substring(lt + 1));
        // ATTR is reused to read the leading name; "</b" gives null because '/' is not a letter.
        return m.lookingAt() ? m.group(1).toLowerCase(Locale.ROOT) : null;
    }

    /** Start of the open tag the caret sits in, or -1. */
    private static int openTagStart(String content) {
        int lt = content.lastIndexOf('<');
        // A '>' after the last '<' means that tag is already closed.
        return lt >= 0 && content.indexOf('>', lt) < 0 ? lt : -1;
    }

    private EtaSyntax() {}
}
