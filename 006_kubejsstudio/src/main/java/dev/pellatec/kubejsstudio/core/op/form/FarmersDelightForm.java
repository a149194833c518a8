/*
 * Converts between an editor's slot and field values and Farmer's Delight recipe JSON, with the
 * constructor flag choosing cutting or cooking. In cutting, index 0 is the ingredient, 1 is the
 * tool, and 2 to 5 are up to four results, each paired with the fields count1 to count4 and
 * chance1 to chance4. In cooking, indexes 0 to 5 are ingredients, 6 is the container and 7 is the
 * result. toJson and parse each branch on the same flag and hard-code these indexes. parse passes
 * its rebuilt values and defaults to RecipeParse.verify.
 */
package dev.pellatec.kubejsstudio.core.op.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.pellatec.kubejsstudio.core.op.RecipeForm;
import dev.pellatec.kubejsstudio.core.op.RecipeForms;
import dev.pellatec.kubejsstudio.core.op.RecipeParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in forms for the FarmersDelight cooking pot and the cutting board.
 *
 * <p>For cutting, the {@code ingredients} array holds exactly one element
 * (the parser rejects anything else), and {@code sound} is an object whose
 * only key is {@code sound_id}.
 *
 * <p>Result rows repeat up to four times inside the JSON and carry their
 * count/chance as <em>parallel fields</em> ({@code count1}/{@code chance1}, ...).
 */
public final class FarmersDelightForm implements RecipeForm {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Caps the result slots, the numbered count and chance fields, and the number of result
     * entries parse accepts.
     */
    private static final int RESULTS = 4;

    private final boolean cutting;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    public FarmersDelightForm(boolean cutting) {
        this.cutting = cutting;
        if (cutting) {
            slots.add(new Slot(Role.INPUT, "Ingredient", 0, 0));
            slots.add(new Slot(Role.INPUT, "Tool", 0, 1));
            for (int i = 0; i < RESULTS; i++) {
                // Results stack down column 2, rows 0 to 3.
                slots.add(new Slot(Role.OUTPUT, "Result " + (i + 1), 2, i));
            }
            for (int i = 1; i <= RESULTS; i++) {
                // Field numbers start at 1 while their slots start at index 2, so slot 2+i pairs
                // with count(i+1) and chance(i+1).
                fields.add(new Field("count" + i, "x" + i, Field.Kind.INT, false));
            }
            for (int i = 1; i <= RESULTS; i++) {
                fields.add(new Field("chance" + i, "%" + i, Field.Kind.FLOAT, true));
            }
            fields.add(new Field("sound", "Sound", Field.Kind.TEXT, true));
        } else {
            for (int i = 0; i < 6; i++) {
                // i % 3 and i / 3 lay the six inputs out as two rows of three; for example i = 4
                // lands at column 1, row 1.
                slots.add(new Slot(Role.INPUT, "Ingredient", i % 3, i / 3));
            }
            slots.add(new Slot(Role.INPUT, "Container", 4, 1));
            slots.add(new Slot(Role.OUTPUT, "Result", 4, 0));
            fields.add(new Field("experience", "XP", Field.Kind.FLOAT, false));
            fields.add(new Field("cookingtime", "Time", Field.Kind.INT, false));
            fields.add(new Field("recipe_book_tab", "Tab", Field.Kind.TEXT, true));
            fields.add(new Field("count", "Count", Field.Kind.INT, false));
        }
    }

    @Override public String label() {
        return cutting ? "Farmer's Delight Cutting" : "Farmer's Delight Cooking";
    }

    @Override public String typeId() {
        return cutting ? "farmersdelight:cutting" : "farmersdelight:cooking";
    }

    @Override public List<Slot> slots() {
        return slots;
    }

    @Override public List<Field> fields() {
        return fields;
    }

    @Override
    public String toJson(List<String> slotValues, Map<String, String> fieldValues) {
        JsonObject o = new JsonObject();
        o.addProperty("type", typeId());

        if (cutting) {
            // Exactly one ingredient — see the class note.
            String ingredient = v(slotValues, 0);
            // A blank ingredient leaves the ingredients key out, and parse returns null without an
            // array of exactly one element.
            if (ingredient != null && !ingredient.isBlank()) {
                JsonArray ingredients = new JsonArray();
                ingredients.add(RecipeForms.ingredient(ingredient));
                o.add("ingredients", ingredients);
            }
            String tool = v(slotValues, 1);
            if (tool != null && !tool.isBlank()) {
                o.add("tool", RecipeForms.ingredient(tool));
            }
            JsonArray result = new JsonArray();
            // Blank result slots are skipped but keep their own field numbers. With slot 2 blank
            // and slot 3 set, the single entry uses count2 and chance2, and parse reads it back
            // into slot 2 with count1.
            for (int i = 0; i < RESULTS; i++) {
                String id = v(slotValues, 2 + i);
                if (id == null || id.isBlank()) continue;
                JsonObject item = new JsonObject();
                item.addProperty("count", parseInt(fieldValues.get("count" + (i + 1)), 1));
                item.addProperty("id", id);
                JsonObject entry = new JsonObject();
                entry.add("item", item);
                // A chance of 1.0 is left out.
                double chance = parseDouble(fieldValues.get("chance" + (i + 1)), 1.0);
                // "0.5" writes 0.5, while blank or unparseable text falls back to 1.0 and writes
                // nothing.
                if (chance != 1.0) entry.addProperty("chance", chance);
                result.add(entry);
            }
            // result is written even when empty, because parse requires an array here.
            o.add("result", result);
            String sound = fieldValues.get("sound");
            if (sound != null && !sound.isBlank()) {
                JsonObject event = new JsonObject();
                event.addProperty("sound_id", sound);
                o.add("sound", event);
            }
            return PRETTY.toJson(o);
        }

        JsonArray ingredients = new JsonArray();
        for (int i = 0; i < 6; i++) {
            String s = v(slotValues, i);
            if (s != null && !s.isBlank()) ingredients.add(RecipeForms.ingredient(s));
        }
        // Cooking always writes the ingredients array, even when empty, because parse returns null
        // without it.
        o.add("ingredients", ingredients);

        String container = v(slotValues, 6);
        if (container != null && !container.isBlank()) {
            JsonObject c = new JsonObject();
            // The container count is fixed at 1, and no field controls it.
            c.addProperty("count", 1);
            c.addProperty("id", container);
            o.add("container", c);
        }
        float xp = parseFloat(fieldValues.get("experience"), 0f);
        // Experience is written only when greater than zero, which matches the default of 0 that
        // parse registers.
        if (xp > 0) o.addProperty("experience", xp);
        // cookingtime is always written, as 200 when blank or invalid, which matches the parse
        // default.
        o.addProperty("cookingtime", parseInt(fieldValues.get("cookingtime"), 200));
        String tab = fieldValues.get("recipe_book_tab");
        if (tab != null && !tab.isBlank()) o.addProperty("recipe_book_tab", tab);

        String resultId = v(slotValues, 7);
        if (resultId != null && !resultId.isBlank()) {
            JsonObject result = new JsonObject();
            result.addProperty("count", parseInt(fieldValues.get("count"), 1));
            result.addProperty("id", resultId);
            o.add("result", result);
        }
        return PRETTY.toJson(o);
    }

    @Override
    public Parsed parse(JsonObject o) {
        if (!typeId().equals(RecipeParse.type(o))) return null;
        List<String> slots = RecipeParse.blanks(slots().size());
        Map<String, String> fields = new HashMap<>();
        Map<String, JsonElement> defaults = new HashMap<>();

        if (cutting) {
            JsonElement ings = o.get("ingredients");
            if (ings == null || !ings.isJsonArray() || ings.getAsJsonArray().size() != 1) return null;
            RecipeParse.set(slots, 0, RecipeParse.ingredient(ings.getAsJsonArray().get(0)));

            if (o.has("tool")) RecipeParse.set(slots, 1, RecipeParse.ingredient(o.get("tool")));

            JsonElement res = o.get("result");
            if (res == null || !res.isJsonArray()) return null;
            JsonArray ra = res.getAsJsonArray();
            // Each entry must be an object holding an item object; otherwise the whole recipe is
            // rejected and no partial result is returned.
            if (ra.size() > RESULTS) return null;
            for (int i = 0; i < ra.size(); i++) {
                if (!ra.get(i).isJsonObject()) return null;
                JsonObject entry = ra.get(i).getAsJsonObject();
                JsonElement item = entry.get("item");
                if (item == null || !item.isJsonObject()) return null;
                RecipeParse.set(slots, 2 + i, RecipeParse.stackId(item));
                fields.put("count" + (i + 1), String.valueOf(RecipeParse.intOr(item.getAsJsonObject(), "count", 1)));
                // chance is only carried when it was authored.
                if (entry.has("chance")) {
                    // getAsString keeps the authored text, so a chance of 0.25 comes back as
                    // "0.25" for the field.
                    fields.put("chance" + (i + 1), entry.get("chance").getAsString());
                }
            }

            JsonElement sound = o.get("sound");
            // The sound is read only from an object whose sole key is sound_id; any other shape
            // leaves the field unset.
            if (sound != null && sound.isJsonObject() && sound.getAsJsonObject().size() == 1
                    && sound.getAsJsonObject().has("sound_id")) {
                fields.put("sound", sound.getAsJsonObject().get("sound_id").getAsString());
            }
            return RecipeParse.verify(this, slots, fields, o, defaults);
        }

        JsonElement ings = o.get("ingredients");
        // More than six ingredients can't fit the input slots, so such a recipe is rejected.
        if (ings == null || !ings.isJsonArray() || ings.getAsJsonArray().size() > 6) return null;
        JsonArray ia = ings.getAsJsonArray();
        for (int i = 0; i < ia.size(); i++) {
            RecipeParse.set(slots, i, RecipeParse.ingredient(ia.get(i)));
        }
        if (o.has("container")) RecipeParse.set(slots, 6, RecipeParse.stackId(o.get("container")));
        // Experience is kept as its JSON text, so it is set only when the key was present.
        if (o.has("experience")) fields.put("experience", o.get("experience").getAsString());
        fields.put("cookingtime", String.valueOf(RecipeParse.intOr(o, "cookingtime", 200)));
        if (o.has("recipe_book_tab")) fields.put("recipe_book_tab", o.get("recipe_book_tab").getAsString());

        JsonElement res = o.get("result");
        // Cooking needs a result object, unlike the optional container.
        if (res == null || !res.isJsonObject()) return null;
        RecipeParse.set(slots, 7, RecipeParse.stackId(res));
        fields.put("count", String.valueOf(RecipeParse.intOr(res.getAsJsonObject(), "count", 1)));

        // Default values for keys the recipe may omit.
        defaults.put("cookingtime", new JsonPrimitive(200));
        // Matches toJson leaving experience out at zero.
        defaults.put("experience", new JsonPrimitive(0));
        return RecipeParse.verify(this, slots, fields, o, defaults);
    }

    /**
     * Indexes past the end read as null, so a short list counts as empty slots.
     */
    private static String v(List<String> values, int i) {
        return i < values.size() ? values.get(i) : null;
    }

    private static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Blank or non-numeric text gives def; the text is trimmed first.
     */
    private static float parseFloat(String s, float def) {
        if (s == null || s.isBlank()) return def;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Same fallback rule as parseFloat, kept in double precision for the chance values.
     */
    private static double parseDouble(String s, double def) {
        if (s == null || s.isBlank()) return def;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
