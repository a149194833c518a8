package dev.pellatec.kubejsstudio.client.intel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * A live snapshot of KubeJS's own {@code ConsoleJS} buffers, read reflectively.
 *
 * <p>Each console line's source lines (or, failing that, its message and stack trace) are mapped
 * back to the real script file under {@code kubejs/}.
 *
 * <p>Reflection is deliberate: ConsoleJS is internal KubeJS API. On any failure (class missing,
 * shape changed) reads degrade to fewer or no entries - it must never throw.
 */
public final class KubeConsole {

    /**
     * Each type is upper-cased to name a static field, such as STARTUP. The lower-case form labels
     * each problem.
     */
    private static final String[] TYPES = {"startup", "server", "client"};
    /**
     * Tried in order; the first class that loads is used.
     */
    private static final String[] CLASSES = {
            "dev.latvian.mods.kubejs.script.ConsoleJS",
            "dev.latvian.mods.kubejs.util.ConsoleJS"};

    /** Current KubeJS errors + warnings resolved to absolute {@code kubejs/} files. Empty when unavailable. */
    public static List<Problems.Problem> snapshot() {
        List<Problems.Problem> out = new ArrayList<>();
        Class<?> console = consoleClass();
        if (console == null) return out;
        Path kubejs = Minecraft.getInstance().gameDirectory.toPath().resolve("kubejs");
        for (String type : TYPES) {
            try {
                // These are static fields, hence get(null).
                Object c = console.getField(type.toUpperCase(Locale.ROOT)).get(null);
                if (c == null) continue;
                collect(out, kubejs, type, (Collection<?>) console.getField("errors").get(c), Diagnostics.Severity.ERROR);
                collect(out, kubejs, type, (Collection<?>) console.getField("warnings").get(c), Diagnostics.Severity.WARN);
            } catch (Throwable ignored) {
                // best-effort: a changed ConsoleJS shape just means fewer entries
            }
        }
        return out;
    }

    private static Class<?> consoleClass() {
        for (String name : CLASSES) {
            try {
                return Class.forName(name);
            } catch (Throwable ignored) {
                // try the next candidate
            }
        }
        return null;
    }

    /**
     * A reflective failure on one line ends this call. The rest of that console type is dropped,
     * and its warnings too if the failure came while reading errors.
     */
    private static void collect(List<Problems.Problem> out, Path kubejs, String type,
                                Collection<?> lines, Diagnostics.Severity sev) throws ReflectiveOperationException {
        // Iterates a copy, so the live buffer can change while this runs.
        for (Object line : new ArrayList<>(lines)) {
            // String.valueOf turns a null message into "null".
            String message = String.valueOf(line.getClass().getField("message").get(line));
            Collection<?> sources = (Collection<?>) line.getClass().getField("sourceLines").get(line);
            Path file = null;
            // Row 0 stands for no known line.
            int row = 0;
            if (sources != null) {
                for (Object sl : sources) {
                    String src = (String) sl.getClass().getMethod("source").invoke(sl);
                    int ln = (int) sl.getClass().getMethod("line").invoke(sl);
                    KubeConsoleSource.Ref ref = KubeConsoleSource.parse(src);
                    if (ref == null) continue;
                    file = kubejs.resolve(ref.folder()).resolve(ref.file());
                    row = ln;
                    break;  // first resolvable source wins
                }
            }
            if (file == null) {
                // no resolvable source line: look for a location in the message, then in the stack trace
                KubeConsoleSource.Loc loc = KubeConsoleSource.find(message);
                @SuppressWarnings("unchecked")
                List<String> trace = (List<String>) line.getClass().getField("stackTrace").get(line);
                // A location in the message wins over the stack trace. Otherwise the first trace
                // line that parses is used.
                if (loc == null && trace != null)
                    for (String t : trace)
                        if ((loc = KubeConsoleSource.find(t)) != null) break;
                if (loc != null) {
                    file = kubejs.resolve(loc.ref().folder()).resolve(loc.ref().file());
                    row = loc.line();
                }
            }
            // an entry with no resolvable file still belongs in the Problems list (file == null)
            out.add(new Problems.Problem(file, row, sev, message, type));
        }
    }

    private KubeConsole() {
    }
}
