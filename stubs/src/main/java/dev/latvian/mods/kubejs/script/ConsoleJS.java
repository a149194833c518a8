// Stand-in for KubeJS's script console: one per script type; logs lines and keeps the errors and warnings.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.rhino.util.HideFromJS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleJS {
    private static final Logger LOGGER = LoggerFactory.getLogger("KubeJS");

    public static final ConsoleJS STARTUP = new ConsoleJS(ScriptType.STARTUP);
    public static final ConsoleJS SERVER = new ConsoleJS(ScriptType.SERVER);
    public static final ConsoleJS CLIENT = new ConsoleJS(ScriptType.CLIENT);

    @HideFromJS
    public final ScriptType scriptType;
    @HideFromJS
    public final List<ConsoleLine> errors = new CopyOnWriteArrayList<>();
    @HideFromJS
    public final List<ConsoleLine> warnings = new CopyOnWriteArrayList<>();
    public boolean debugEnabled;

    private ConsoleJS(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    /**
     * Lines go only to the shared KubeJS slf4j logger here, unlike KubeJS, which also writes each
     * script type to its own log file.
     */
    public void log(Object... message) {
        LOGGER.info("[{}] {}", scriptType.name, text(message));
    }

    public void info(Object... message) {
        LOGGER.info("[{}] {}", scriptType.name, text(message));
    }

    public void debug(Object... message) {
        if (debugEnabled) LOGGER.info("[{}] DEBUG {}", scriptType.name, text(message));
    }

    public ConsoleLine warn(Object... message) {
        ConsoleLine line = line(message);
        warnings.add(line);
        LOGGER.warn("[{}] {}", scriptType.name, line.message);
        return line;
    }

    public ConsoleLine error(Object... message) {
        ConsoleLine line = line(message);
        errors.add(line);
        LOGGER.error("[{}] {}", scriptType.name, line.message);
        return line;
    }

    /** Empties the error and warning lists, as a reload of this type's scripts does. */
    @HideFromJS
    public void clear() {
        errors.clear();
        warnings.clear();
    }

    /** A trailing Throwable becomes the line's stack trace. */
    private static ConsoleLine line(Object[] message) {
        if (message.length > 0 && message[message.length - 1] instanceof Throwable t) {
            Object[] rest = Arrays.copyOf(message, message.length - 1);
            ConsoleLine line = new ConsoleLine(rest.length == 0 ? String.valueOf(t) : text(rest) + ": " + t);
            List<String> trace = new ArrayList<>();
            for (StackTraceElement e : t.getStackTrace()) trace.add(e.toString());
            line.stackTrace = trace;
            return line;
        }
        return new ConsoleLine(text(message));
    }

    private static String text(Object[] message) {
        return Arrays.stream(message).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
