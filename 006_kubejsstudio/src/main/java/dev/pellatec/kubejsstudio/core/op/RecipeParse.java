package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared reverse-direction helpers: decode a recipe JSON element into the editor's canonical flat
 * ingredient-id strings, then re-encode through the form to verify a lossless round trip.
 */
public final class RecipeParse {
    private RecipeParse() {}

    public static String type(JsonObject o) {
        // A missing type yields "" rather than throwing, so a schema-id comparison simply fails to
        // match.
        return o.has("type") ? o.get("type").getAsString() : "";
    }

    /**
     * Builds n empty slots. n of zero or less gives an empty list.
     */
    public static List<String> blanks(int n) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add("");
        return l;
    }

    public static void set(List<String> slots, int i, String v) {
        // An out-of-range index is ignored, and null is stored as "", so slot lists never hold
        // null.
        if (i >= 0 && i < slots.size()) slots.set(i, v == null ? "" : v);
    }

    /**
     * Decodes an ingredient shape to a single canonical id string:
     *  - primitive {@code "minecraft:x"} -> that id
     *  - object {@code {"item":"x"}} -> id; {@code {"tag":"t"}} -> {@code #t}
     *  - array -> ids joined by {@code |}
     * Returns {@code null} for absent elements, blank strings or the empty {@code []} ingredient,
     * and the element's raw JSON text for anything that can't be canonicalized (any other object,
     * or an array holding such an element).
     */
    public static String ingredient(JsonElement el) {
        if (el == null) return null;
        if (el.isJsonPrimitive()) {
            String s = el.getAsString();
            return s.isBlank() ? null : s;
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // Only single-key objects canonicalize. {"item":"x","count":2} falls through to raw
            // JSON so the count is not dropped.
            if (o.size() == 1 && o.has("item")) return o.get("item").getAsString();
            if (o.size() == 1 && o.has("tag")) return "#" + o.get("tag").getAsString();
            return el.toString();
        }
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            // The empty [] ingredient is treated like an absent one.
            if (a.isEmpty()) return null;
            List<String> parts = new ArrayList<>();
            for (JsonElement e : a) {
                String p = ingredient(e);
                // One element that cannot be flattened keeps the whole array raw.
                // ["a",{"item":"b"}] gives "a|b", but an element with extra keys returns the
                // array's JSON text.
                if (p == null || isOpaque(p)) return el.toString();
                parts.add(p);
            }
            return String.join("|", parts);
        }
        return null;
    }

    /**
     * Canonical ids and #tags never start with a brace or bracket, so a leading one marks raw JSON
     * text.
     */
    public static boolean isOpaque(String s) {
        return s != null && (s.startsWith("{") || s.startsWith("["));
    }

    /**
     * True when the recipe JSON text carries a conditions entry with a condition that can never be
     * true — {@code neoforge:false} / {@code forge:false} — so the recipe is always disabled.
     */
    public static boolean disableStub(String text) {
        if (text == null) return false;
        try {
            // Text that is not a JSON object throws here and lands in the catch below as false.
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            for (String key : new String[]{"neoforge:conditions", "forge:conditions"}) {
                if (o.has(key) && o.get(key).isJsonArray()
                        && o.getAsJsonArray(key).asList().stream()
                                .anyMatch(e -> e.isJsonObject() && NEVER.contains(typeOf(e.getAsJsonObject()))))
                    return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static final Set<String> NEVER = Set.of("forge:false", "neoforge:false");

    private static String typeOf(JsonObject o) {
        // A non-primitive type yields "", which is never in NEVER.
        return o.has("type") && o.get("type").isJsonPrimitive() ? o.get("type").getAsString() : "";
    }

    /** Decodes a result stack in either shape ({@code {"id":"x","count":n}}) or
     * ({@code {"item":"x","count":n}} / {@code {"tag":"t"}}) to a canonical id string. */
    public static String stackId(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        // "id" is checked before "item", so an object carrying both decodes to its "id".
        if (o.has("id")) return o.get("id").getAsString();
        if (o.has("item")) return o.get("item").getAsString();
        if (o.has("tag")) return "#" + o.get("tag").getAsString();
        return null;
    }

    public static int intOr(JsonObject o, String key, int def) {
        // An absent key gives def. A present value that is not numeric throws.
        return o.has(key) ? o.get(key).getAsInt() : def;
    }

    /**
     * Final verdict gate: re-encode the parsed slots + fields through the form and check for a
     * semantic JSON match with the source, ignoring keys that hold the given default values on
     * either side. A round trip that throws or drifts returns {@code null}.
     */
    public static RecipeForm.Parsed verify(RecipeForm form, List<String> slots,
                                           Map<String, String> fields, JsonObject src,
                                           Map<String, JsonElement> defaults) {
        String produced;
        try {
            // A form that cannot encode these values counts as a failed round trip.
            produced = form.toJson(slots, fields);
        } catch (RuntimeException e) {
            return null;
        }
        if (!semEqual(src, produced, defaults)) return null;
        return new RecipeForm.Parsed(slots, fields);
    }

    private static boolean semEqual(JsonObject src, String produced, Map<String, JsonElement> defaults) {
        // The source is re-parsed into a copy so that strip never mutates the caller's object.
        JsonObject a = JsonParser.parseString(src.toString()).getAsJsonObject();
        JsonObject b;
        try {
            b = JsonParser.parseString(produced).getAsJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
        strip(a, defaults);
        strip(b, defaults);
        // Gson compares object members as maps, so key order does not affect the match.
        return a.equals(b);
    }

    /** Removes keys from {@code o} whose values equal the given defaults. */
    private static void strip(JsonObject o, Map<String, JsonElement> defaults) {
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            JsonElement v = o.get(e.getKey());
            // A key equal to its default is dropped on both sides. With defaults {"count":1}, a
            // source with "count":1 matches output that omits count.
            if (v != null && v.equals(e.getValue())) o.remove(e.getKey());
        }
    }
}
