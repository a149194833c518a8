package dev.pellatec.kubejsstudio.client.intel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Client-side JavaScript syntax check for the edited buffer, using the Rhino parser KubeJS ships
 * ({@code dev.latvian.mods.rhino}) via {@code Parser#parse} + {@code ErrorCollector}.
 *
 * <p>Lazy, reflective, null-safe: every Rhino symbol is resolved by {@link Class#forName} + reflection on first use and
 * cached. If anything is missing or the scan throws unexpectedly, {@code null} is returned — meaning "couldn't scan" —
 * and all further scans are skipped.
 */
public final class RhinoSyntax {

    private static boolean ready;
    private static boolean failed; // probed and not available — skip all further reflective work
    private static Object context;
    private static Constructor<?> parserCtor;
    private static Constructor<?> collectorCtor;
    private static Constructor<?> environsCtor;
    private static Method initFromContext;
    private static Method parse;
    private static Method getErrors;
    private static Method getType;
    private static Method getMessage;
    private static Method getOffset;
    private static Method getLength;

    /**
     * Synchronized so concurrent first calls probe Rhino only once.
     */
    private static synchronized boolean init() {
        if (ready) return true;
        if (failed) return false;
        try {
            Class<?> cfCls = Class.forName("dev.latvian.mods.rhino.ContextFactory");
            Class<?> cxCls = Class.forName("dev.latvian.mods.rhino.Context");
            Class<?> envCls = Class.forName("dev.latvian.mods.rhino.CompilerEnvirons");
            Class<?> repCls = Class.forName("dev.latvian.mods.rhino.ErrorReporter");
            Class<?> colCls = Class.forName("dev.latvian.mods.rhino.ast.ErrorCollector");
            Class<?> parserCls = Class.forName("dev.latvian.mods.rhino.Parser");
            Class<?> probCls = Class.forName("dev.latvian.mods.rhino.ast.ParseProblem");

            Object factory = cfCls.getConstructor().newInstance();
            // This one Context is entered once and shared by every scan; environs, collector and
            // parser are created fresh per scan.
            context = cfCls.getMethod("enter").invoke(factory);
            environsCtor = envCls.getConstructor();
            initFromContext = envCls.getMethod("initFromContext", cxCls);
            collectorCtor = colCls.getConstructor();
            parserCtor = parserCls.getConstructor(cxCls, envCls, repCls);
            parse = parserCls.getMethod("parse", String.class, String.class, int.class);
            getErrors = colCls.getMethod("getErrors");
            getType = probCls.getMethod("getType");
            getMessage = probCls.getMethod("getMessage");
            getOffset = probCls.getMethod("getFileOffset");
            getLength = probCls.getMethod("getLength");

            ready = true;
            return true;
        } catch (Throwable t) {
            // Later init calls then return false without probing again.
            failed = true;
            return false;
        }
    }

    /**
     * Scan {@code text} with the Rhino parser.
     *
     * @return error markers (row, column and length), empty for a clean buffer, or {@code null}
     *         when Rhino couldn't be resolved or the scan threw.
     */
    public static List<Diagnostics.Marker> scan(String text) {
        if (!init()) return null;
        try {
            Object env = environsCtor.newInstance();
            initFromContext.invoke(env, context);
            Object collector = collectorCtor.newInstance();
            Object parser = parserCtor.newInstance(context, env, collector);
            try {
                // Markers are derived from the problem's char offset, not from this starting line
                // number.
                parse.invoke(parser, text, "buffer.js", 1);
            } catch (Throwable parseError) {
                // A broken parse still fills `collector` with the problems read below.
            }

            @SuppressWarnings("unchecked")
            List<Object> problems = (List<Object>) getErrors.invoke(collector);
            // Null or empty problems means a clean buffer: an empty list, not null.
            if (problems == null || problems.isEmpty()) return List.of();

            List<Diagnostics.Marker> out = new ArrayList<>();
            for (Object p : problems) {
                // Only problems whose type reads exactly "Error" become markers; any other type is
                // dropped.
                if (!"Error".equals(String.valueOf(getType.invoke(p)))) continue; // errors only
                int off = (Integer) getOffset.invoke(p);
                // Length is at least 1, so a zero-length problem still gets a visible marker.
                int len = Math.max(1, (Integer) getLength.invoke(p));
                int[] rc = toRowCol(text, off);
                out.add(new Diagnostics.Marker(rc[0], rc[1], len, Diagnostics.Severity.ERROR, (String) getMessage.invoke(p)));
            }
            return out;
        } catch (Throwable t) {
            // Any unexpected reflective/rhino failure → "couldn't scan" (null), never a false "no errors".
            failed = true;
            return null;
        }
    }

    /** Converts a char offset (clamped to the text) to a (row, col) pair. */
    private static int[] toRowCol(String text, int offset) {
        // Negative offsets map to 0 and offsets past the end map to the end. A problem reported
        // beyond the text lands on the last line.
        offset = Math.max(0, Math.min(offset, text.length()));
        int row = 0;
        int lineStart = 0;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') {
                row++;
                lineStart = i + 1;
            }
        }
        // Rows and columns are zero-based. For example, "ab\ncd" at offset 4 gives row 1, column
        // 1.
        return new int[] {row, offset - lineStart};
    }

    private RhinoSyntax() {}
}
