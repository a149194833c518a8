/*
 * Turns one operation into one pretty-printed datapack JSON file, placed under data/<namespace>/
 * according to the operation's id. serialize dispatches on the operation type: pasted recipe JSON,
 * recipe removal, tag edits and loot tables are each handled directly, and any other operation is
 * cast to AddRecipe and built by shaped or shapeless. Those two builders share the meta,
 * ingredient and result helpers. Recipes, whether pasted or built, pass through
 * FlatNames.normalize before writing, and every file content ends with a newline.
 */
package dev.pellatec.kubejsstudio.core.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.core.op.AddRecipe;
import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.EditLoot;
import dev.pellatec.kubejsstudio.core.op.EditTag;
import dev.pellatec.kubejsstudio.core.op.Operation;
import dev.pellatec.kubejsstudio.core.op.RecipeJson;
import dev.pellatec.kubejsstudio.core.op.RemoveRecipe;
import dev.pellatec.kubejsstudio.core.op.ShapedPattern;

public final class DatapackSerializer implements Serializer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    @Override
    public Backend backend() {
        return Backend.DATAPACK;
    }

    @Override
    public boolean supports(Operation op) {
        return op.supportedBackends().contains(Backend.DATAPACK);
    }

    @Override
    public GeneratedFile serialize(Operation op) {
        if (op instanceof RecipeJson rj) {
            // The id is split at its first colon into namespace and path, so "mymod:gear" becomes
            // data/mymod/recipe/gear.json; the id is expected to contain a colon.
            int i = rj.targetId().indexOf(':');
            String ns = rj.targetId().substring(0, i);
            String path = rj.targetId().substring(i + 1);
            // Pasted recipes are normalized like built ones, so their name and lore components end
            // up flattened the same way.
            JsonElement e = JsonParser.parseString(rj.json());
            FlatNames.normalize(e);
            return new GeneratedFile(Backend.DATAPACK, "data/" + ns + "/recipe/" + path + ".json",
                    GSON.toJson(e) + "\n");
        }
        if (op instanceof RemoveRecipe rr) {
            int i = rr.targetId().indexOf(':');
            String ns = rr.targetId().substring(0, i);
            String path = rr.targetId().substring(i + 1);
            // Overrides the recipe with a same-id one whose neoforge:false condition never passes,
            // disabling it.
            return new GeneratedFile(Backend.DATAPACK, "data/" + ns + "/recipe/" + path + ".json",
                    GSON.toJson(disabled()) + "\n");
        }
        if (op instanceof EditTag et) {
            int i = et.tagId().indexOf(':');
            String ns = et.tagId().substring(0, i);
            String path = et.tagId().substring(i + 1);
            JsonObject o = new JsonObject();
            // replace is written only when true, values is always written (possibly empty), and
            // remove only when there are removals; tag "c:ingots" in registry "item" lands at
            // data/c/tags/item/ingots.json.
            if (et.replace()) o.addProperty("replace", true);
            JsonArray values = new JsonArray();
            for (String v : et.adds()) values.add(v);
            o.add("values", values);
            if (!et.removes().isEmpty()) {
                JsonArray rem = new JsonArray();
                for (String v : et.removes()) rem.add(v);
                o.add("remove", rem);
            }
            return new GeneratedFile(Backend.DATAPACK,
                    "data/" + ns + "/tags/" + et.registry() + "/" + path + ".json",
                    GSON.toJson(o) + "\n");
        }
        if (op instanceof EditLoot el) {
            int i = el.tableId().indexOf(':');
            // Without a colon, i is -1, so the namespace defaults to minecraft and substring(0)
            // keeps the whole id as the path: "chests/x" becomes
            // data/minecraft/loot_table/chests/x.json.
            String ns = i < 0 ? "minecraft" : el.tableId().substring(0, i);
            String path = el.tableId().substring(i + 1);
            return new GeneratedFile(Backend.DATAPACK,
                    "data/" + ns + "/loot_table/" + path + ".json",
                    GSON.toJson(JsonParser.parseString(el.json())) + "\n");
        }
        // Every operation not matched above is assumed to be an AddRecipe, written under its
        // workspace namespace with its name as the path.
        AddRecipe r = (AddRecipe) op;
        JsonObject json = r.kind() == AddRecipe.Kind.SHAPED ? shaped(r) : shapeless(r);
        // Text-component names/lore are flattened to single JSON strings in the final recipe.
        FlatNames.normalize(json);
        String content = GSON.toJson(json) + "\n";
        return new GeneratedFile(Backend.DATAPACK,
                "data/" + r.workspace() + "/recipe/" + r.name() + ".json",
                content);
    }

    private JsonObject shaped(AddRecipe r) {
        // ShapedPattern derives the pattern rows and the character-to-ingredient key from the grid
        // cells.
        ShapedPattern sp = ShapedPattern.of(r.grid());
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:crafting_shaped");
        meta(o, r);
        JsonArray pattern = new JsonArray();
        sp.pattern().forEach(pattern::add);
        o.add("pattern", pattern);
        JsonObject key = new JsonObject();
        sp.key().forEach((ch, ing) -> key.add(String.valueOf(ch), ingredient(ing)));
        o.add("key", key);
        o.add("result", result(r));
        return o;
    }

    private JsonObject shapeless(AddRecipe r) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:crafting_shapeless");
        meta(o, r);
        JsonArray ingredients = new JsonArray();
        for (String s : r.grid()) {
            // Null or blank grid cells are skipped, so only filled slots become ingredients.
            if (s != null && !s.isBlank()) ingredients.add(ingredient(s));
        }
        o.add("ingredients", ingredients);
        o.add("result", result(r));
        return o;
    }

    private JsonObject disabled() {
        JsonObject o = new JsonObject();
        JsonArray conditions = new JsonArray();
        JsonObject never = new JsonObject();
        never.addProperty("type", "neoforge:false");
        conditions.add(never);
        o.add("neoforge:conditions", conditions);
        // Besides the never-passing condition, the placeholder still carries a complete shapeless
        // body with stone as ingredient and result.
        o.addProperty("type", "minecraft:crafting_shapeless");
        JsonArray ingredients = new JsonArray();
        ingredients.add(ingredient("minecraft:stone"));
        o.add("ingredients", ingredients);
        JsonObject result = new JsonObject();
        result.addProperty("id", "minecraft:stone");
        o.add("result", result);
        return o;
    }

    private void meta(JsonObject o, AddRecipe r) {
        // Group and category are omitted entirely when null or blank.
        if (r.group() != null && !r.group().isBlank()) o.addProperty("group", r.group());
        if (r.category() != null && !r.category().isBlank()) o.addProperty("category", r.category());
    }

    private JsonElement ingredient(String s) {
        // Strings starting with { or [ pass through as raw JSON; "a|#b" becomes
        // [{"item":"a"},{"tag":"b"}], with blank alternatives dropped.
        if (s.startsWith("{") || s.startsWith("[")) return JsonParser.parseString(s);
        if (s.contains("|")) {
            JsonArray arr = new JsonArray();
            for (String part : s.split("\\|")) if (!part.isBlank()) arr.add(one(part));
            return arr;
        }
        return one(s);
    }

    private JsonObject one(String s) {
        JsonObject o = new JsonObject();
        // A leading # marks a tag: "#c:ingots" becomes {"tag":"c:ingots"}, anything else an item.
        if (s.startsWith("#")) o.addProperty("tag", s.substring(1));
        else o.addProperty("item", s);
        return o;
    }

    private JsonObject result(AddRecipe r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.result());
        // The count is always written, even when it is 1.
        o.addProperty("count", r.count());
        return o;
    }
}
