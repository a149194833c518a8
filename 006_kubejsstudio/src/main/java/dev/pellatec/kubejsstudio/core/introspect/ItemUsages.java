package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Classifies how an item is used in a recipe, and collects the item drops of
 * a loot table.
 *
 * <p>Both are structural rather than type-aware: a recipe is a tree, and an
 * item is either somewhere below a result key or somewhere below anything
 * else. An output stored under a key not listed in {@link #RESULT_KEYS}
 * therefore reads as an ingredient.
 */
public final class ItemUsages {

    public enum Use {
        INGREDIENT("ingredient"),
        RESULT("result"),
        BOTH("ingredient + result");

        public final String label;

        Use(String label) {
            this.label = label;
        }
    }

    /** Keys whose subtrees hold the recipe output(s). */
    private static final Set<String> RESULT_KEYS = Set.of(
            "result", "results",
            "output", "outputs", "output_item", "output_items",
            "secondary_output", "secondary_outputs",
            "byproducts"
    );

    /**
     * Where - if anywhere - {@code itemId} (or any member of {@code tags},
     * which are given without their leading {@code #}) appears in the recipe.
     * Returns null when it does not appear.
     */
    public static Use inRecipe(JsonObject recipe, String itemId, Set<String> tags) {
        // Each slot is set independently, so an item found under both a result key and an input
        // key sets both.
        boolean[] hit = new boolean[2]; // [0] ingredient, [1] result
        walk(recipe, itemId, tags, false, 0, hit);
        // Both slots set gives BOTH; neither set means the item is absent and null is returned.
        if (hit[0] && hit[1]) return Use.BOTH;
        if (hit[1]) return Use.RESULT;
        return hit[0] ? Use.INGREDIENT : null;
    }

    /**
     * The result flag only turns on as the walk descends, so everything below a result key counts
     * as output however deep it sits. Depth is used only to tell the recipe root apart.
     */
    private static void walk(JsonElement value, String itemId, Set<String> tags,
                             boolean result, int depth, boolean[] hit) {
        if (value == null || value.isJsonNull()) return;
        if (value.isJsonPrimitive()) {
            // A primitive matches on the exact item id, or on "#name" for a listed tag. Numbers
            // and booleans are compared by their string form.
            if (matches(value.getAsString(), itemId, tags)) hit[result ? 1 : 0] = true;
            return;
        }
        if (value.isJsonArray()) {
            for (JsonElement member : value.getAsJsonArray()) {
                walk(member, itemId, tags, result, depth + 1, hit);
            }
            return;
        }
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            // "type" is never an item, and at the top level "id" and "group"
            // are recipe metadata rather than items.
            if (key.equals("type")
                    || (depth == 0 && (key.equals("id") || key.equals("group")))) continue;
            // Once inside a result subtree, the flag stays set for every descendant.
            boolean inResult = result || RESULT_KEYS.contains(key);
            // A "tag" value is checked against the tag set only, with or without a leading '#'. An
            // item id written as a tag value does not match itemId.
            if (key.equals("tag") && entry.getValue().isJsonPrimitive()) {
                if (tags.contains(strip(entry.getValue().getAsString()))) {
                    hit[inResult ? 1 : 0] = true;
                }
                continue;
            }
            walk(entry.getValue(), itemId, tags, inResult, depth + 1, hit);
        }
    }

    private static boolean matches(String value, String itemId, Set<String> tags) {
        if (value.equals(itemId)) return true;
        // Outside a "tag" key, only a '#'-prefixed string can match a tag. A bare tag name is
        // compared as an item id.
        if (value.startsWith("#")) return tags.contains(value.substring(1));
        return false;
    }

    /** Item ids dropped by {@code table}, in first-seen order. */
    public static Set<String> lootItems(JsonElement table) {
        Set<String> out = new LinkedHashSet<>();
        collect(table, out);
        return out;
    }

    /**
     * A loot entry is a JSON object carrying both a primitive {@code name}
     * and a primitive {@code type}; only entries of the item type are
     * collected, so the same key names elsewhere in the table are ignored.
     */
    private static void collect(JsonElement value, Set<String> out) {
        if (value == null) return;
        if (value.isJsonArray()) {
            for (JsonElement member : value.getAsJsonArray()) collect(member, out);
            return;
        }
        // JsonNull and primitives end here, so only arrays and objects are searched.
        if (!value.isJsonObject()) return;
        JsonObject o = value.getAsJsonObject();
        // Both name and type must be primitives before the entry is read as a drop.
        if (o.has("name") && o.get("name").isJsonPrimitive()
                && o.has("type") && o.get("type").isJsonPrimitive()) {
            String type = o.get("type").getAsString();
            if (type.equals("minecraft:item") || type.equals("item")) {
                // The set keeps the first position of an id and drops later repeats.
                out.add(o.get("name").getAsString());
            }
        }
        // Recursion continues below a matched entry, so drops nested inside it are collected too.
        for (Map.Entry<String, JsonElement> entry : o.entrySet()) collect(entry.getValue(), out);
    }

    private static String strip(String tag) {
        return tag.startsWith("#") ? tag.substring(1) : tag;
    }

    private ItemUsages() {
    }
}
