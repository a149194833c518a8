package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Set;

/**
 * Flattens text-component fields ({@code custom_name}, {@code item_name} and each {@code lore}
 * line, with or without the {@code minecraft:} prefix) into a single JSON string holding the
 * compact component. Applied to a recipe before it is written, whether the studio emitted it or
 * the author pasted {@code RecipeJson} directly.
 */
public final class FlatNames {

    // Compact single-line gson, no pretty newlines.
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Both the prefixed and the bare form of each key are matched.
     */
    private static final Set<String> NAME_KEYS = Set.of(
            "minecraft:custom_name", "custom_name", "minecraft:item_name", "item_name");
    private static final Set<String> LORE_KEYS = Set.of("minecraft:lore", "lore");

    /**
     * Rewrites every text component stored inside a name/item_name/lore field into a single-line
     * JSON-string component; recurses through every other object and array so nothing else changes.
     * An already-conforming single-string component is left untouched.
     */
    public static void normalize(JsonElement el) {
        if (el.isJsonArray()) {
            for (JsonElement c : el.getAsJsonArray()) {
                normalize(c);
            }
            return;
        }
        if (!el.isJsonObject()) {
            return;
        }
        JsonObject o = el.getAsJsonObject();
        // Iterates over a copy because o.add replaces values in the object being walked.
        for (String key : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(key);
            if (NAME_KEYS.contains(key)) {
                // Name values are wrapped whole and not recursed into.
                o.add(key, wrap(v));
            } else if (LORE_KEYS.contains(key) && v.isJsonArray()) {
                JsonArray arr = new JsonArray();
                for (JsonElement line : v.getAsJsonArray()) {
                    arr.add(wrap(line));
                }
                o.add(key, arr);
            } else {
                normalize(v);
            }
        }
    }

    /** Wraps a component value into a single JSON-string primitive; leaves conforming strings alone. */
    private static JsonElement wrap(JsonElement v) {
        if (!needsWrap(v)) {
            return v;
        }
        // Plain text Hello becomes the string "Hello", quotes included. An object becomes its
        // compact JSON text. Numbers and booleans never reach here.
        return new JsonPrimitive(v.isJsonPrimitive() ? COMPACT.toJson(v.getAsString()) : COMPACT.toJson(v));
    }

    /** A json-object, array, or string that is not already component syntax must be wrapped. */
    private static boolean needsWrap(JsonElement v) {
        if (v.isJsonObject() || v.isJsonArray()) {
            return true;
        }
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            return !alreadyFlat(v.getAsString());
        }
        return false;
    }

    /** Whether a raw string is already valid component syntax (a JSON string/object/array). */
    private static boolean alreadyFlat(String s) {
        String t = s.strip();
        // Cheap prefix check before parsing. Plain text fails it and gets wrapped.
        if (!(t.startsWith("{") || t.startsWith("[") || t.startsWith("\""))) {
            return false;
        }
        try {
            JsonElement p = JsonParser.parseString(t);
            // A string that parses to a number or boolean, or fails to parse, is not flat and will
            // be wrapped.
            return p.isJsonObject() || p.isJsonArray()
                    || (p.isJsonPrimitive() && p.getAsJsonPrimitive().isString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private FlatNames() {
    }
}
