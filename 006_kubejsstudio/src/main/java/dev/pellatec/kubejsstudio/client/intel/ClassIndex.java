package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.Platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Every class name we can realistically complete, cached once, filtered through KubeJS's own class
 * filter so the suggested set is what the pack may touch. Only loadable names are offered.
 */
public final class ClassIndex {

    private static List<String> names;
    private static Object manager;
    private static Method isAllowed;
    private static boolean looked;

    /** Classes suggestible for {@code Java.loadClass("…")} and for matching a type by simple name. */
    public static synchronized List<String> names() {
        // The list is built once under the class lock. Every later call returns the same immutable
        // list, even if Platform.classNames() would now differ.
        if (names == null) {
            List<String> out = new ArrayList<>();
            for (String n : Platform.classNames()) {
                // The cheap name check runs before the reflective filter call.
                if (loadable(n) && allowed(n)) {
                    out.add(n);
                }
            }
            names = List.copyOf(out);
        }
        return names;
    }

    /**
     * Pre-flight for a {@code Java.loadClass("…")} argument: null if the class exists and is allowed,
     * else a reason — unknown, or denied by the pack's class filter.
     */
    public static String problem(String fqn) {
        try {
            // initialize=false tests existence without running static initializers. Catching
            // Throwable also covers linkage errors, not just ClassNotFoundException.
            Class.forName(fqn, false, ClassIndex.class.getClassLoader());
        } catch (Throwable t) {
            return "Unknown class: " + fqn;
        }
        return allowed(fqn) ? null : "KubeJS class filter denies " + fqn;
    }

    /** Same verdict as KubeJS's own loading filter, via reflection (we never link it). */
    public static synchronized boolean allowed(String fqn) {
        if (!looked) {
            // This is set before the lookup, so a failed reflective lookup is never retried on
            // later calls.
            looked = true;
            try {
                manager = Class.forName("dev.latvian.mods.kubejs.KubeJS")
                        .getMethod("getStartupScriptManager").invoke(null);
                isAllowed = manager.getClass().getMethod("isClassAllowed", String.class);
            } catch (Throwable ignored) {
                // filter unavailable → fail open (allow everything)
            }
        }
        if (isAllowed == null) {
            return true;
        }
        try {
            // If invoking the filter itself fails, the class is allowed, the same as when the
            // filter is absent.
            return (Boolean) isAllowed.invoke(manager, fqn);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Excludes anonymous/local classes and names ending in "-info". */
    private static boolean loadable(String n) {
        int d = n.lastIndexOf('$');
        // "a.Outer$1" and a trailing "$" are rejected, while "a.Outer$Inner" is kept.
        if (d >= 0 && (d + 1 == n.length() || Character.isDigit(n.charAt(d + 1)))) {
            return false;   // Outer$1, Outer$1Local — not a Java.loadClass-able type
        }
        return !n.endsWith("-info");   // e.g. module-info
    }

    private ClassIndex() {
    }
}
