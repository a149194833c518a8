package dev.pellatec.kubejsstudio.client.intel;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a place KubeJS mentions in a console line (a log message or an error stack frame) into the
 * project file it points at, so problems KubeJS reports without an exact file still jump to your
 * code. Pure and minecraft/loader-agnostic: pick the right {@code kubejs/<folder>/} and you have
 * the file.
 *
 * <p>Script locations are written as {@code xxx_scripts:file#line}; anything else resolves to
 * {@code null}.
 */
public final class KubeConsoleSource {

    /** A script location: the {@code kubejs/} sub-folder and the script-root-relative file path. */
    public record Ref(String folder, String file) {}

    /** A location found in a message: the script ref plus the line to jump to. */
    public record Loc(Ref ref, int line) {}

    /**
     * Only these three sub-folders are accepted as the part before the colon.
     */
    private static final Set<String> FOLDERS =
            Set.of("startup_scripts", "server_scripts", "client_scripts");

    /** {@code <folder>:<path>} followed by {@code #<line>}. */
    private static final Pattern IN_TEXT =
            Pattern.compile("((?:startup|server|client)_scripts:[^\\s#()'\"]+)#(\\d+)");

    /**
     * Parse the source string KubeJS records for a log line, {@code <folder>:<path>} with no line.
     * {@code path} is the portion after {@code <folder>:} (it may contain {@code :}). Returns
     * {@code null} for anything not a KubeJS script location.
     */
    public static Ref parse(String source) {
        if (source == null) return null;
        // The split is at the first colon, so the path may itself contain colons.
        int colon = source.indexOf(':');
        // An empty folder or an empty path is rejected.
        if (colon <= 0 || colon == source.length() - 1) return null;
        String folder = source.substring(0, colon);
        String file = source.substring(colon + 1);
        // Paths with ".." or a leading "/" are refused, so the resolved file stays under
        // kubejs/<folder>.
        if (!FOLDERS.contains(folder) || file.contains("..") || file.startsWith("/")) return null;
        return new Ref(folder, file);
    }

    /** The first {@code xxx_scripts:file#line} location found in free text, or {@code null}. */
    public static Loc find(String text) {
        if (text == null) return null;
        Matcher m = IN_TEXT.matcher(text);
        // A match can still fail parse, for example if it contains "..". In that case the next
        // match is tried.
        while (m.find()) {
            Ref ref = parse(m.group(1));
            if (ref != null) return new Loc(ref, Integer.parseInt(m.group(2)));
        }
        return null;
    }

    private KubeConsoleSource() {}
}
