package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Pure helpers for loot-table JSON: a Minecraft loot table is
 * {@code type + pools[rolls + entries[]]}, where entries may carry
 * {@code children[]}, a top-level {@code weight} and {@code functions}.
 */
final class LootDoc {
    /** The minimal valid loot table. */
    static JsonObject freshTable() {
        JsonObject t = new JsonObject();
        t.addProperty("type", "minecraft:generic");
        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        pool.add("entries", new JsonArray());
        JsonArray pools = new JsonArray();
        pools.add(pool);
        t.add("pools", pools);
        return t;
    }

    // ---- entry reading ----

    /** Item count text for an entry: "n" or "min-max", from its
     *  {@code set_count} function, else "1". */
    static String countStr(JsonObject e) {
        int[] c = countOf(e);
        // {3,3} gives "3"; {2,5} gives "2-5".
        return c[0] == c[1] ? Integer.toString(c[0]) : c[0] + "-" + c[1];
    }

    static int weightOf(JsonObject e) {
        // A missing weight counts as 1, matching setWeight, which never stores 1.
        return e.has("weight") ? e.get("weight").getAsInt() : 1;
    }

    // ---- function setters ----

    /** Count: a min-max range maps onto a uniform {@code set_count} provider.
     *  Replaces any existing plain {@code set_count}; 1-1 drops it. */
    static void applyCount(JsonObject e, String s) {
        s = s.trim();
        // Blank input leaves the entry unchanged.
        if (s.isEmpty()) return;
        int min, max;
        int dash = s.indexOf('-');
        // "2-5" sets 2 to 5, and "5-2" becomes 5-5. "-3" and "a" parse as -1 and are ignored, so a
        // count can never be negative.
        if (dash >= 0) {
            min = parseInt(s.substring(0, dash));
            max = parseInt(s.substring(dash + 1));
            if (min < 0 || max < 0) return;
            if (max < min) max = min;
        } else {
            min = max = parseInt(s);
            if (min < 0) return;
        }
        setCount(e, min, max);
    }

    /** Weight: a top-level field on the entry; ignored when below 1. */
    static void applyWeight(JsonObject e, String s) {
        int w = parseInt(s);
        // Unparsable text (-1) and 0 are ignored; 1 clears the field through setWeight.
        if (w < 1) return;
        setWeight(e, w);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            // -1 marks bad input; callers reject anything negative.
            return -1;
        }
    }

    /** {min, max} from the entry's plain {@code set_count} function - a number,
     *  {@code {min,max}} range, or a provider with a {@code value} - else {1,1}.
     *  {@code set_count} with {@code add:true} is an additive delta, not an
     *  assignment, so it is not taken as the count. */
    private static int[] countOf(JsonObject e) {
        if (e.has("functions") && e.get("functions").isJsonArray()) {
            for (JsonElement fe : e.getAsJsonArray("functions")) {
                if (!fe.isJsonObject()) continue;
                JsonObject f = fe.getAsJsonObject();
                // The first non-additive set_count wins; later ones are not read.
                if (!f.has("function") || !f.get("function").getAsString().equals("minecraft:set_count")
                        || !f.has("count") || isAdditive(f)) continue;
                JsonElement c = f.get("count");
                if (c.isJsonPrimitive()) {
                    int v = c.getAsInt();
                    return new int[]{v, v};
                }
                if (c.isJsonObject()) {
                    JsonObject co = c.getAsJsonObject();
                    if (isNumber(co.get("min")) && isNumber(co.get("max"))) {
                        // Float bounds truncate: min 1.9 and max 4.7 read as 1-4.
                        return new int[]{(int) co.get("min").getAsFloat(), (int) co.get("max").getAsFloat()};
                    }
                    if (isNumber(co.get("value"))) {
                        int v = (int) co.get("value").getAsFloat();
                        return new int[]{v, v};
                    }
                }
            }
        }
        return new int[]{1, 1};
    }

    private static boolean isAdditive(JsonObject f) {
        return f.has("add") && f.get("add").isJsonPrimitive() && f.get("add").getAsBoolean();
    }

    private static boolean isNumber(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static void setWeight(JsonObject e, int w) {
        if (w <= 1) e.remove("weight");
        else e.addProperty("weight", w);
    }

    /** Drops any plain {@code set_count} and, for a non-1-1 range, writes one
     *  (a uniform provider for a range), preserving any other functions the
     *  entry already has. 1-1 drops it. */
    private static void setCount(JsonObject e, int min, int max) {
        JsonArray fns = e.has("functions") && e.get("functions").isJsonArray() ? e.getAsJsonArray("functions") : null;
        if (fns != null) {
            // Walks backwards so removals do not shift indices still to be visited. Additive
            // set_count functions are kept.
            for (int i = fns.size() - 1; i >= 0; i--) {
                JsonElement fe = fns.get(i);
                if (fe.isJsonObject() && fe.getAsJsonObject().has("function")
                        && fe.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count")
                        && !isAdditive(fe.getAsJsonObject())) fns.remove(i);
            }
        }
        if (min == 1 && max == 1) {
            // The functions array is dropped only if this removal emptied it; other functions
            // stay.
            if (fns != null && fns.isEmpty()) e.remove("functions");
            return; // back to the vanilla default -> no function needed
        }
        JsonObject sc = new JsonObject();
        sc.addProperty("function", "minecraft:set_count");
        if (min == max) {
            sc.addProperty("count", min);
        } else {
            JsonObject prov = new JsonObject();
            prov.addProperty("type", "minecraft:uniform");
            prov.addProperty("min", min);
            prov.addProperty("max", max);
            sc.add("count", prov);
        }
        if (fns == null) {
            fns = new JsonArray();
            e.add("functions", fns);
        }
        // The new set_count goes last, after any functions that were kept.
        fns.add(sc);
    }

    // ---- JSON plumbing ----

    /** The array under {@code key}, created (empty) if absent or not an array. */
    static JsonArray array(JsonObject owner, String key) {
        // A non-array value under the key is replaced.
        if (owner.has(key) && owner.get(key).isJsonArray()) return owner.getAsJsonArray(key);
        JsonArray a = new JsonArray();
        owner.add(key, a);
        return a;
    }

    /** The array under {@code key}, or null - never creates it. */
    static JsonArray arrayOrNull(JsonObject owner, String key) {
        return owner != null && owner.has(key) && owner.get(key).isJsonArray()
                ? owner.getAsJsonArray(key) : null;
    }

    /** Size of the array under {@code key} (0 when absent / not an array). */
    static int sizeOf(JsonObject owner, String key) {
        JsonArray a = arrayOrNull(owner, key);
        return a == null ? 0 : a.size();
    }

    /** Drops the array under {@code key} once it holds nothing. */
    static void dropIfEmpty(JsonObject owner, String key) {
        JsonArray a = arrayOrNull(owner, key);
        if (a != null && a.isEmpty()) owner.remove(key);
    }

    /** The {@code type} tag of a loot-table node, or "". */
    static String typeOf(JsonObject o) {
        return o != null && o.has("type") && o.get("type").isJsonPrimitive()
                ? o.get("type").getAsString() : "";
    }

    /** {@code minecraft:}-stripped form of an id. */
    static String shortId(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    // ---- number providers (count / chance) ----

    /** A number or a provider as quick-edit text: plain numbers and constants
     *  -> "7"; a uniform provider -> "2-5"; anything else -> raw JSON. */
    static String numToText(JsonElement e) {
        if (e == null) return "";
        // 7.0 gives "7"; 0.4 gives "0.4".
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return trimNum(e.getAsFloat());
        if (!e.isJsonObject()) return e.toString();
        JsonObject o = e.getAsJsonObject();
        String type = typeOf(o);
        // A provider with no type is read as constant or uniform by its shape.
        if ((type.isEmpty() || type.equals("minecraft:constant")) && isNumber(o.get("value"))) {
            return trimNum(o.get("value").getAsFloat());
        }
        if ((type.isEmpty() || type.equals("minecraft:uniform"))
                && isNumber(o.get("min")) && isNumber(o.get("max"))) {
            return trimNum(o.get("min").getAsFloat()) + "-" + trimNum(o.get("max").getAsFloat());
        }
        return o.toString();
    }

    /** Quick-edit text back to an element: a number ("0.4") -> 0.4,
     *  a range ("2-5") -> the uniform provider, a JSON object -> itself,
     *  empty or anything else -> null. */
    static JsonElement numFromText(String s) {
        s = s == null ? "" : s.trim();
        if (s.isEmpty()) return null;
        // The search starts at index 1 so a leading minus is a sign: "-3" is a number, and "-2-5"
        // is a range from -2 to 5. "1e-3" fails as a range and falls through to the number 0.001.
        int dash = s.indexOf('-', 1);
        if (dash > 0) {
            Float min = parseFloat(s.substring(0, dash));
            Float max = parseFloat(s.substring(dash + 1));
            if (min != null && max != null) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "minecraft:uniform");
                o.addProperty("min", min);
                o.addProperty("max", max);
                return o;
            }
        }
        Float v = parseFloat(s);
        // Whole values are stored as ints: "3.0" gives 3, while "0.4" stays 0.4.
        if (v != null) return new JsonPrimitive(v == Math.rint(v) ? (Number) (int) (float) v : v);
        try {
            JsonElement e = JsonParser.parseString(s);
            // Valid JSON that is not an object gives null, as does unparsable text.
            return e.isJsonObject() ? e : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static Float parseFloat(String s) {
        try {
            return Float.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String trimNum(float f) {
        // 2.0 gives "2"; 2.5 gives "2.5".
        return f == Math.rint(f) ? Integer.toString((int) f) : Float.toString(f);
    }

    // ---- queries over a table ----

    /** Number of item entries in a loot table, including nested children. */
    static int countItems(JsonObject d) {
        int n = 0;
        JsonArray pools = arrayOrNull(d, "pools");
        if (pools == null) return 0;
        for (JsonElement pe : pools) {
            // Entries of every pool are counted, nested children included.
            if (pe.isJsonObject()) n += countItems(arrayOrNull(pe.getAsJsonObject(), "entries"));
        }
        return n;
    }

    private static int countItems(JsonArray entries) {
        if (entries == null) return 0;
        int n = 0;
        for (JsonElement ee : entries) {
            if (!ee.isJsonObject()) continue;
            JsonObject e = ee.getAsJsonObject();
            // An item's own children are counted too, and recursion follows children under any
            // entry type.
            if (typeOf(e).equals("minecraft:item")) n++;
            n += countItems(arrayOrNull(e, "children"));
        }
        return n;
    }

    private LootDoc() {
    }
}
