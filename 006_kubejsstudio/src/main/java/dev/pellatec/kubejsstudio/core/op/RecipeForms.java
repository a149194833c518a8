package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Form-to-recipe builders for the typed recipe editors. Each returns a
 * complete vanilla recipe object as pretty-printed JSON text.
 */
public final class RecipeForms {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Builds a cooking-family recipe (furnace, blasting, smoking, campfire).
     *
     * @param type      full registry id, e.g. {@code minecraft:smelting}
     * @param ingredient an id, {@code #tag}, or {@code a|b} alternative list
     * @param time      cooking time in ticks
     * @param group     recipe book group, blank to omit
     * @param category  recipe book category, blank to omit
     */
    public static String cooking(String type, String ingredient, String result, float xp, int time,
            String group, String category) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        meta(o, group, category);
        o.add("ingredient", ingredient(ingredient));
        JsonObject r = new JsonObject();
        r.addProperty("id", result);
        o.add("result", r);
        // Experience and cooking time are always written, even when they are 0.
        o.addProperty("experience", xp);
        o.addProperty("cookingtime", time);
        return PRETTY.toJson(o);
    }

    /** Builds {@code minecraft:stonecutting}. */
    public static String stonecutting(String ingredient, String result, int count, String group) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:stonecutting");
        // Stonecutting takes a group but never a category.
        meta(o, group, null);
        o.add("ingredient", ingredient(ingredient));
        o.add("result", stack(result, count));
        return PRETTY.toJson(o);
    }

    private static void meta(JsonObject o, String group, String category) {
        if (group != null && !group.isBlank()) o.addProperty("group", group);
        if (category != null && !category.isBlank()) o.addProperty("category", category);
    }

    /** Builds {@code minecraft:smithing_transform}. */
    public static String smithing(String template, String base, String addition, String result, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:smithing_transform");
        o.add("template", ingredient(template));
        o.add("base", ingredient(base));
        o.add("addition", ingredient(addition));
        o.add("result", stack(result, count));
        return PRETTY.toJson(o);
    }

    /**
     * Ingredient JSON for one slot: raw JSON (object or array) is parsed
     * as-is, {@code a|b} becomes an alternative list, otherwise an item id
     * or {@code #tag}.
     */
    public static JsonElement ingredient(String s) {
        // The raw-JSON test comes first, so a '|' inside a JSON value is never split. Only the
        // first character is checked, so leading whitespace sends JSON down the id path. The input
        // must be non-null.
        if (!s.startsWith("{") && !s.startsWith("[")) {
            if (s.contains("|")) {
                JsonArray arr = new JsonArray();
                // The pipe is escaped because split takes a regex. Blank parts are skipped: "a||b"
                // gives two entries, and "|" alone gives an empty array.
                for (String part : s.split("\\|")) {
                    if (!part.isBlank()) arr.add(one(part));
                }
                return arr;
            }
            return one(s);
        }
        return JsonParser.parseString(s);
    }

    private static JsonObject one(String s) {
        JsonObject o = new JsonObject();
        if (s.startsWith("#")) {
            // The leading '#' is stripped: "#c:ingots" becomes tag "c:ingots".
            o.addProperty("tag", s.substring(1));
        } else {
            o.addProperty("item", s);
        }
        return o;
    }

    /** A result stack with an explicit count. */
    private static JsonObject stack(String id, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("count", count);
        return o;
    }

    private RecipeForms() {
    }
}
