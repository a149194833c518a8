// Stand-in for the game's string helpers: text cleaned of the characters chat does not allow.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Drops the section sign, control characters and DEL, which chat does not allow. */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != '\u007f') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
