package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A canonical form of a recipe's inputs, for duplicate detection.
 *
 * <p>A shapeless {@code ingredients} list is treated as an unordered set, and
 * a shaped recipe's {@code key} is expanded through its {@code pattern}, so
 * that equivalent recipes written differently give the same signature.
 */
public final class RecipeSignature {

    /** Keys whose value is inputs, in any type that has them. */
    private static final String[] INPUT_KEYS = {
            "ingredient", "ingredients", "input", "inputs", "base", "addition", "template"
    };

    /** The signature, or null for a recipe with nothing comparable in it. */
    public static String of(JsonObject recipe) {
        if (recipe == null) return null;
        // Once pattern and key are both present, the recipe is signed as shaped only. Any
        // INPUT_KEYS fields are then ignored.
        if (recipe.has("pattern") && recipe.has("key")) return shaped(recipe);

        StringBuilder b = new StringBuilder();
        // Keys are visited in the fixed INPUT_KEYS order, and each key name is written out.
        // "base=X" and "addition=X" therefore differ.
        for (String key : INPUT_KEYS) {
            JsonElement value = recipe.get(key);
            if (value == null || value.isJsonNull()) continue;
            b.append(key).append('=');
            // An ingredients or inputs array is written as a sorted set without brackets.
            // ["b","a"] and ["a","b"] both give "ingredients=a,b;".
            if (value.isJsonArray() && (key.equals("ingredients") || key.equals("inputs"))) {
                appendSet(b, value);
            } else {
                b.append(ingredient(value));
            }
            b.append(';');
        }
        // A recipe with none of the input keys gives null and is left out of conflict checks.
        return b.length() == 0 ? null : b.toString();
    }

    /**
     * Expanded through the pattern, so {@code key} order and symbol names do
     * not matter, and written as a trimmed grid, so the same grid at
     * different offsets gives the same result.
     */
    private static String shaped(JsonObject recipe) {
        JsonElement pattern = recipe.get("pattern");
        // has() is also true for a JSON null member, so the type checks are what reject such
        // values.
        if (!pattern.isJsonArray() || !recipe.get("key").isJsonObject()) return null;
        List<String> rows = new ArrayList<>();
        for (JsonElement row : pattern.getAsJsonArray()) {
            if (!row.isJsonPrimitive()) return null;
            rows.add(row.getAsString());
        }
        rows = shrink(rows);
        // An all-blank pattern has no cells and no signature.
        if (rows.isEmpty()) return null;

        JsonObject key = recipe.getAsJsonObject("key");
        Map<Character, String> symbols = new LinkedHashMap<>();
        StringBuilder shape = new StringBuilder();
        StringBuilder defs = new StringBuilder();
        for (String row : rows) {
            for (int i = 0; i < row.length(); i++) {
                char c = row.charAt(i);
                // An empty cell is written as "_", keeping column positions in the shape.
                if (c == ' ') {
                    shape.append("_,");
                    continue;
                }
                String symbol = symbols.get(c);
                if (symbol == null) {
                    // Numbered by first use, not by the symbol on the key.
                    symbol = Integer.toString(symbols.size());
                    symbols.put(c, symbol);
                    // A symbol missing from key is written as "none".
                    defs.append(symbol).append('=')
                            .append(ingredient(key.get(String.valueOf(c)))).append(';');
                }
                shape.append(symbol).append(',');
            }
            shape.append('/');
        }
        return "shaped:" + shape + "|" + defs;
    }

    /** Cuts blank margins, so a recipe does not dodge the conflict check by offset. */
    private static List<String> shrink(List<String> rows) {
        int top = 0;
        int bottom = rows.size();
        while (top < bottom && rows.get(top).isBlank()) top++;
        while (bottom > top && rows.get(bottom - 1).isBlank()) bottom--;
        // Only blank rows, or no rows, leave nothing to compare.
        if (top == bottom) return List.of();
        int left = Integer.MAX_VALUE;
        int right = -1;
        for (int i = top; i < bottom; i++) {
            String row = rows.get(i);
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) != ' ') {
                    // Only ' ' counts as empty here, though isBlank above also treats other
                    // whitespace as blank.
                    left = Math.min(left, c);
                    right = Math.max(right, c);
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (int i = top; i < bottom; i++) {
            String row = rows.get(i);
            StringBuilder b = new StringBuilder();
            // Rows shorter than the right bound are padded with spaces. For example, [" A ", " B"]
            // becomes ["A", "B"].
            for (int c = left; c <= right; c++) b.append(c < row.length() ? row.charAt(c) : ' ');
            out.add(b.toString());
        }
        return out;
    }

    /** One ingredient as one token, with alternatives in a fixed order. */
    static String ingredient(JsonElement value) {
        if (value == null || value.isJsonNull()) return "none";
        // Strings are written bare here, unlike canon, so "a" and {"item":"a"} give the same
        // token.
        if (value.isJsonPrimitive()) return value.getAsString();
        if (value.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            for (JsonElement member : value.getAsJsonArray()) parts.add(ingredient(member));
            // Alternatives are sorted, so their order in the JSON does not change the token.
            Collections.sort(parts);
            return "[" + String.join(",", parts) + "]";
        }
        JsonObject o = value.getAsJsonObject();
        // Only an object holding just item or just tag is shortened. Any extra field sends it
        // through canon, which keeps every field.
        if (o.size() == 1) {
            JsonElement item = o.get("item");
            if (item != null && item.isJsonPrimitive()) return item.getAsString();
            JsonElement tag = o.get("tag");
            if (tag != null && tag.isJsonPrimitive()) return "#" + tag.getAsString();
        }
        StringBuilder b = new StringBuilder();
        canon(o, b);
        return b.toString();
    }

    private static void appendSet(StringBuilder b, JsonElement array) {
        List<String> parts = new ArrayList<>();
        for (JsonElement member : array.getAsJsonArray()) parts.add(ingredient(member));
        Collections.sort(parts);
        b.append(String.join(",", parts));
    }

    /** Deterministic rendering of any JSON value, for signature building. */
    private static void canon(JsonElement value, StringBuilder b) {
        if (value == null || value.isJsonNull()) {
            b.append("none");
        } else if (value.isJsonPrimitive()) {
            // JsonPrimitive.toString gives JSON text, so the string "1" and the number 1 render
            // differently.
            b.append(value);
        } else if (value.isJsonArray()) {
            b.append('[');
            // Array order is kept here. Only ingredient() and appendSet sort.
            for (JsonElement member : value.getAsJsonArray()) {
                canon(member, b);
                b.append(',');
            }
            b.append(']');
        } else {
            JsonObject o = value.getAsJsonObject();
            List<String> keys = new ArrayList<>(o.keySet());
            // Object keys are sorted, so field order in the source JSON does not change the
            // result.
            Collections.sort(keys);
            b.append('{');
            for (String key : keys) {
                b.append(key).append(':');
                canon(o.get(key), b);
                b.append(',');
            }
            b.append('}');
        }
    }

    private RecipeSignature() {
    }
}
