package dev.pellatec.kubejsstudio.client.intel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A flat list of problems with file/line for the Problems panel, filled from KubeJS's console,
 * plus a tick-based countdown for a delayed refresh.
 */
public final class Problems {

    /** One diagnostic. {@code file} is {@code null} for project-level findings. */
    public record Problem(Path file, int line, Diagnostics.Severity severity, String message, String scriptType) {}

    private static List<Problem> all = List.of();
    private static int generation;
    /** Ticks left before a full {@link #refresh}; negative = none pending. */
    private static int countdown = -1;
    private static Runnable pending;

    /** Re-snapshot from KubeJS's console right now. */
    public static void refresh() { set(KubeConsole.snapshot()); }

    /**
     * Schedule a full {@link #refresh} and the {@code after} callback for {@code ticks} ticks
     * from now; a new call replaces any pending one.
     */
    public static void refreshLater(int ticks, Runnable after) {
        countdown = ticks;
        pending = after;
    }

    /** Called each tick: counts down to the pending full refresh. */
    public static void tick() {
        if (countdown < 0) return;
        if (countdown-- > 0) return;
        // pending is cleared before the callback runs, so the callback can schedule a new refresh.
        Runnable after = pending;
        pending = null;
        refresh();
        if (after != null) after.run();
    }

    public static void set(List<Problem> problems) {
        // The list is held as an immutable copy. generation grows by one on every set, so viewers
        // can spot a change without comparing the lists.
        all = List.copyOf(problems);
        generation++;
    }

    public static List<Problem> all() { return all; }

    public static int generation() { return generation; }

    public static int errorCount() {
        int n = 0;
        for (Problem p : all) if (p.severity() == Diagnostics.Severity.ERROR) n++;
        return n;
    }

    /** Problems on a file (by normalised path). */
    public static List<Problem> forFile(Path file) {
        if (file == null) return List.of();
        List<Problem> out = new ArrayList<>();
        // Both sides are made absolute and normalised, so relative paths and paths with ".." still
        // match.
        Path target = file.toAbsolutePath().normalize();
        for (Problem p : all) {
            // Project-level problems, which have no file, never match.
            if (p.file() != null && p.file().toAbsolutePath().normalize().equals(target)) out.add(p);
        }
        return out;
    }

    private Problems() {}
}
