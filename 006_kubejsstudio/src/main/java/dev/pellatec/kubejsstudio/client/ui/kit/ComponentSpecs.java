package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * Table of known item components and the fields an editor offers for each. Every spec id carries
 * the minecraft: prefix because spec() adds it.
 */
public final class ComponentSpecs {

    public enum Kind {
        TEXT, INT, FLOAT, BOOL, LINES, ENCHANTS, ATTRIBUTES, JSON, SNBT
    }

    /** One editable value. A null key means the field is the component's whole value. */
    public record Field(Kind kind, String key, String label, String hint) {
    }

    /**
     * seed is JSON text, not a parsed element, so each created() call gets its own tree. An empty
     * fields list means the value is an object with nothing to edit, as for unbreakable.
     */
    public record Spec(String id, String label, String seed, List<Field> fields) {
    }

    public static final List<String> ATTRIBUTE_OPERATIONS =
            List.of("add_value", "add_multiplied_base", "add_multiplied_total");
    public static final List<String> EQUIPMENT_SLOTS = List.of(
            "any", "mainhand", "offhand", "hand", "feet", "legs", "chest", "head", "armor", "body", "saddle");

    private static final List<Spec> SPECS = List.of(
            spec("custom_name", "Custom name", "\"\"", field(Kind.TEXT, null, "Name",
                    "plain text, or a text component as JSON")),
            spec("lore", "Lore", "[]", field(Kind.LINES, null, "Lines", "one tooltip line each")),
            spec("enchantments", "Enchantments", "{}", field(Kind.ENCHANTS, null, "Enchantments", "")),
            spec("attribute_modifiers", "Attribute modifiers", "[]", field(Kind.ATTRIBUTES, null, "Modifiers",
                    "amount, operation, equipment slot")),
            spec("food", "Food", "{\"nutrition\":1,\"saturation\":0.6}",
                    field(Kind.INT, "nutrition", "Nutrition", "hunger points restored"),
                    field(Kind.FLOAT, "saturation", "Saturation", ""),
                    field(Kind.BOOL, "can_always_eat", "Always edible", "default false")),
            spec("damage", "Damage", "0", field(Kind.INT, null, "Damage", "durability already spent")),
            spec("max_damage", "Max damage", "1", field(Kind.INT, null, "Max damage", "total durability")),
            spec("max_stack_size", "Max stack size", "64", field(Kind.INT, null, "Max stack size", "1 to 99")),
            spec("unbreakable", "Unbreakable", "{}"),
            spec("custom_data", "Custom data (NBT)", "\"{}\"",
                    field(Kind.SNBT, null, "NBT", "free-form compound, written as SNBT")));

    /** The spec for a component id (a bare id is taken as minecraft:), or null when there is none. */
    public static Spec find(String id) {
        if (id == null) {
            return null;
        }
        // "lore" becomes "minecraft:lore". An id that already has a colon is compared as is, so
        // "othermod:lore" never matches a spec.
        String full = id.indexOf(':') < 0 ? "minecraft:" + id : id;
        for (Spec s : SPECS) {
            if (s.id.equals(full)) {
                return s;
            }
        }
        return null;
    }

    /** A fresh value: the spec's seed, or an empty object when there is no spec. */
    public static JsonElement created(Spec spec) {
        // The seed is parsed again on every call, so callers can change the result without
        // touching the spec.
        return spec == null ? new JsonObject() : JsonParser.parseString(spec.seed);
    }

    public static JsonObject parse(String json) {
        try {
            // Null or blank text gives an empty object. Malformed JSON and a top level that is not
            // an object both give null.
            JsonElement el = JsonParser.parseString(json == null || json.isBlank() ? "{}" : json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** False when {@code value} is the wrong JSON shape for this spec. */
    public static boolean fits(Spec spec, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return false;
        }
        if (spec.fields.isEmpty()) {
            return value.isJsonObject();
        }
        Field first = spec.fields.get(0);
        // When the first field has a key, the fields live inside one object. Only the first field
        // decides the expected shape.
        if (first.key != null) {
            return value.isJsonObject();
        }
        return switch (first.kind) {
            case INT, FLOAT -> value.isJsonPrimitive();
            case LINES, ATTRIBUTES -> value.isJsonArray();
            case ENCHANTS, JSON -> value.isJsonObject();
            // custom_data may hold a compound object or an SNBT string, and its seed is the string
            // form.
            case SNBT -> value.isJsonObject() || isString(value);
            // TEXT and BOOL accept any shape, since a text component can be a string or an object.
            default -> true;
        };
    }

    /** The current value of {@code field}, inside {@code value} when the component is an object. */
    public static JsonElement read(JsonElement value, Field field) {
        if (field.key == null) {
            return value;
        }
        return value != null && value.isJsonObject() ? value.getAsJsonObject().get(field.key) : null;
    }

    /** {@code value} with {@code field} set. Null {@code v} removes an object key. */
    public static JsonElement write(JsonElement value, Field field, JsonElement v) {
        if (field.key == null) {
            return v;
        }
        // An existing object is changed in place and returned. A value that is not an object is
        // dropped and replaced by a new object holding only this key.
        JsonObject o = value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
        if (v == null) {
            o.remove(field.key);
        } else {
            o.add(field.key, v);
        }
        return o;
    }

    /** The SNBT a custom_data value shows. A string payload is already SNBT, shown unquoted. */
    public static String snbtText(JsonElement el) {
        if (el == null) {
            return "";
        }
        // Values that are not strings are shown as compact JSON.
        return isString(el) ? el.getAsString() : el.toString();
    }

    private static boolean isString(JsonElement el) {
        return el.isJsonPrimitive() && el.getAsJsonPrimitive().isString();
    }

    public static String textOf(JsonElement el) {
        if (el == null) {
            return "";
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return el.getAsString();
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            if (o.size() == 1 && o.has("text") && o.get("text").isJsonPrimitive()) {
                // Common full-component shape, safe to collapse back to a line.
                return o.get("text").getAsString();
            }
        }
        return el.toString();
    }

    /** Plain text becomes a string component, anything brace-shaped is kept as real JSON. */
    public static JsonElement textElement(String text) {
        String t = text.trim();
        // Text starting with a quote parses to a string primitive, so typing "hi" with quotes
        // stores hi. Parsing uses the trimmed text, but the fallback keeps the untrimmed input.
        if (t.startsWith("{") || t.startsWith("[") || t.startsWith("\"")) {
            try {
                return JsonParser.parseString(t);
            } catch (RuntimeException e) {
                // Not valid JSON, so it is plain text after all.
            }
        }
        return new JsonPrimitive(text);
    }

    public static String numberText(JsonElement el) {
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }

    /** A number primitive, or null when {@code text} is blank or not a number. */
    public static JsonElement number(String text, boolean decimal) {
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            // Integer.valueOf rejects "1.5" and values outside int range, which returns null. The
            // decimal path also accepts exponent forms such as "1e3".
            return new JsonPrimitive(decimal ? (Number) Float.valueOf(t) : (Number) Integer.valueOf(t));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String stringAt(JsonObject o, String key, String def) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : def;
    }

    public static JsonObject attributeEntry(String attribute, String modifierId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", attribute);
        o.addProperty("id", modifierId);
        o.addProperty("amount", 0);
        // New entries start at amount 0 with the first operation (add_value) and the first slot
        // (any).
        o.addProperty("operation", ATTRIBUTE_OPERATIONS.get(0));
        o.addProperty("slot", EQUIPMENT_SLOTS.get(0));
        return o;
    }

    /** A modifier id not already used by {@code entries}, numbered from _2 on a clash. */
    public static String attributeModifierId(JsonArray entries, String attribute) {
        // "minecraft:armor" gives "kubejsstudio:armor". With no colon, indexOf gives -1, so the
        // whole string is kept.
        String base = "kubejsstudio:" + attribute.substring(attribute.indexOf(':') + 1);
        String id = base;
        // Tries base, then base_2, base_3 and so on until an id is unused.
        for (int n = 2; takenId(entries, id); n++) {
            id = base + "_" + n;
        }
        return id;
    }

    private static boolean takenId(JsonArray entries, String id) {
        for (JsonElement e : entries) {
            // Entries that are not objects, or that lack a primitive id, never count as taken.
            if (e.isJsonObject() && id.equals(stringAt(e.getAsJsonObject(), "id", ""))) {
                return true;
            }
        }
        return false;
    }

    /** Friendly name for a component, the raw id when the component has no spec. */
    public static String label(String id) {
        Spec s = find(id);
        if (s != null) {
            return s.label;
        }
        int c = id.indexOf(':');
        // "minecraft:foo" shows as "foo", and "mymod:foo" is kept whole. A bare id with no spec is
        // shown unchanged.
        return c >= 0 && !id.startsWith("minecraft:") ? id : id.substring(c + 1);
    }

    private static Spec spec(String path, String label, String seed, Field... fields) {
        return new Spec("minecraft:" + path, label, seed, List.of(fields));
    }

    private static Field field(Kind kind, String key, String label, String hint) {
        return new Field(kind, key, label, hint);
    }

    private ComponentSpecs() {
    }
}
