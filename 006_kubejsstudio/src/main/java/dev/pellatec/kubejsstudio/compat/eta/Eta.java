package dev.pellatec.kubejsstudio.compat.eta;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class Eta {
    private Eta() {}

    // built-in tag names, extended by the preset registry when present
    private static final Set<String> ANGLE_TAGS = Set.of(
        "b", "bold", "bounce", "c", "circle", "click", "color", "dur",
        "entity", "fade", "font", "glitch", "glow", "grad", "gradient",
        "hover", "i", "italic", "item", "lang", "neon", "obf", "obfuscate",
        "obfuscated", "outline", "pend", "pendulum", "pulse", "rainb",
        "rainbow", "s", "scroll", "shadow", "shake", "strikethrough",
        "swing", "turb", "turbulence", "type", "typewriter", "u",
        "underline", "wave", "wiggle");

    /**
     * Null means not yet checked. After the first call the answer is cached for the rest of the
     * session.
     */
    private static Boolean ready;

    public static boolean loaded() {
        if (ready == null) ready = cls("immersivemessages.api.MarkupParser") != null;
        return ready;
    }

    private static Set<String> names;

    /** Highlightable tag names: the built-ins plus registered presets, cached. */
    public static Set<String> tagNames() {
        // The set is built once. Presets registered after the first call are not seen, and the
        // returned set is unmodifiable.
        if (names != null) return names;
        Set<String> out = new TreeSet<>(ANGLE_TAGS);
        if (loaded()) {
            Object presets = call("immersivemessages.effects.preset.PresetRegistry", "names");
            // Any non-collection result, including null from a failed lookup, leaves only the
            // built-in names.
            if (presets instanceof Collection<?> c)
                for (Object o : c) out.add(String.valueOf(o));
        }
        names = Set.copyOf(out);
        return names;
    }

    public static boolean known(String tag) {
        return tagNames().contains(tag);
    }

    /** Canonical parameter names of an effect tag, empty when unknown. */
    public static List<String> params(String tag) {
        // Each call returns a new list. If reflection fails partway, the names collected before
        // the failure are still returned.
        List<String> out = new ArrayList<>();
        if (!loaded()) return out;
        try {
            Class<?> c = cls("immersivemessages.effects.EffectRegistry");
            Object schema = c == null ? null : c.getMethod("getSchema", String.class).invoke(null, tag);
            if (schema == null) return out;
            // The schema must expose defs() returning a Collection, and each def must expose
            // canonical(). Anything else ends in the catch below.
            for (Object d : (Collection<?>) schema.getClass().getMethod("defs").invoke(schema))
                out.add(String.valueOf(d.getClass().getMethod("canonical").invoke(d)));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** MarkupStripper.stripMarkup over a raw value string, called reflectively;
     *  returns the input unchanged when unavailable. */
    public static String plain(String markup) {
        if (!loaded()) return markup;
        try {
            Class<?> c = Class.forName("net.pellatec.emberstextapi.util.MarkupStripper");
            return String.valueOf(c.getMethod("stripMarkup", String.class).invoke(null, markup));
        } catch (Exception ignored) {
            return markup;
        }
    }

    private static boolean bypassChecked;
    private static Method bypassEnter, bypassExit;

    /** Suspends markup rendering through the Patchouli bypass when present.
     *  Returns false without the integration. Must be balanced with resumeMarkup(). */
    public static boolean suspendMarkup() {
        // The lookup runs only once, and a failure is permanent. If exit cannot be found, enter is
        // cleared too, so suspendMarkup never enters without a matching exit.
        if (!bypassChecked) {
            bypassChecked = true;
            Class<?> c = cls("compat.patchouli.PatchouliBypass");
            try {
                if (c != null) {
                    bypassEnter = c.getMethod("enter");
                    bypassExit = c.getMethod("exit");
                }
            } catch (Exception ignored) { bypassEnter = null; }
        }
        if (bypassEnter == null) return false;
        try {
            bypassEnter.invoke(null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Without the bypass, invoking the null method throws, and the exception is swallowed, so this
     * call does nothing.
     */
    public static void resumeMarkup() {
        try {
            bypassExit.invoke(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing class, a missing static no-arg method or a throwing call all give null.
     */
    private static Object call(String suffix, String method) {
        try {
            Class<?> c = cls(suffix);
            return c == null ? null : c.getMethod(method).invoke(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Throwable, not Exception: linkage errors must degrade to "absent"
    // rather than crash the caller
    private static Class<?> cls(String suffix) {
        // The suffix is relative to the API package, e.g. "api.MarkupParser" becomes
        // net.pellatec.emberstextapi.api.MarkupParser.
        try {
            return Class.forName("net.pellatec.emberstextapi." + suffix);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
