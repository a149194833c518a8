package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The {@code neoforge:components} ingredient: an ingredient plus data components it must match,
 * strictly or not. It round-trips: parsed for editing, rebuilt for serialisation.
 *
 * <p>Component data is edited as its JSON form rather than a widget - the component set spans every
 * loaded mod and has no schema to drive a form from.
 */
public final class DataIngredient {
    private static final String TYPE = "neoforge:components";

    /** The JSON object this ingredient string encodes, or null when it has no data attached. */
    public static JsonObject as(String value) {
        // Plain ids that do not start with "{" return null without a parse attempt.
        if (value == null || !value.startsWith("{")) return null;
        try {
            JsonObject o = JsonParser.parseString(value).getAsJsonObject();
            // A non-object value, or a "type" that is not a primitive, throws. The catch turns
            // that into null.
            return o.has("type") && TYPE.equals(o.get("type").getAsString()) ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The base item, as a raw JSON element so tags and alternation survive untouched. */
    public static JsonElement base(JsonObject o) {
        // Null when the object has no "items" key.
        return o.get("items");
    }

    /** Compact JSON of the carried components. */
    public static String data(JsonObject o) {
        return o.has("components") ? o.get("components").toString() : "{}";
    }

    public static boolean strict(JsonObject o) {
        return o.has("strict") && o.get("strict").getAsBoolean();
    }

    /** Whether the base ingredient can carry data; every base can. */
    public static boolean canAttach(String base) {
        return true;
    }

    /** True when the component data parses as an empty object. */
    public static boolean isEmpty(String data) {
        JsonObject o = object(data);
        // Unparsable data returns false, so it counts as neither empty nor valid here.
        return o != null && o.size() == 0;
    }

    /** Build the ingredient from a base and component JSON, or null if the components will not parse as an object. */
    public static JsonObject build(String base, String data, boolean strict) {
        JsonObject comps = object(data);
        if (comps == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("type", TYPE);
        o.add("items", items(base));
        o.add("components", comps);
        // "strict" is written only when true. strict() reads a missing key as false, so both
        // round-trip.
        if (strict) o.addProperty("strict", true);
        return o;
    }

    /** The component data as a JSON object; blank counts as empty, anything else unparsable is null. */
    private static JsonObject object(String data) {
        try {
            JsonElement el =
                JsonParser.parseString(data == null || data.isBlank() ? "{}" : data);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The base as the recipe JSON wants it: a single id, or an array for an alternation. */
    private static JsonElement items(String base) {
        // Precondition: base is non-null. "a|b" becomes ["a","b"], and blank parts are dropped, so
        // "a|" becomes ["a"].
        if (base.contains("|")) {
            JsonArray a = new JsonArray();
            for (String p : base.split("\\|")) {
                if (!p.isBlank()) a.add(p);
            }
            return a;
        }
        return new JsonPrimitive(base);
    }

    /** A working example of the full ingredient JSON. */
    public static String sample() {
        return "{\"type\":\"neoforge:components\",\"items\":\"minecraft:diamond_sword\","
            + "\"components\":{\"minecraft:damage\":10}}";
    }

    private DataIngredient() {}
}
