/*
 * Converts between an editor's slot and field values and the JSON of Ars Nouveau imbuement or
 * enchanting apparatus recipes, with the constructor flag choosing the variant. The constructor
 * fixes one slot layout: index 0 is the centre item, 1 to 8 are the pedestals, and 9 is the
 * output. toJson and parse hard-code those same indexes and the same field keys. parse rebuilds
 * slot and field values from a recipe object and hands them, with the source object and per-key
 * defaults, to RecipeParse.verify, whose result it returns.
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
 * Built-in forms for {@code ars_nouveau:imbuement} (input + pedestal ring + output)
 * and {@code ars_nouveau:enchanting_apparatus} (reagent + ring + result).
 *
 * <p>The eight pedestal slots sit around the centre slot in row-major order,
 * and the {@code pedestalItems} array follows that slot order.
 */
public final class ArsNouveauForm implements RecipeForm {

    /**
     * Pretty printing gives readable output, and with HTML escaping off, characters such as '<' or
     * '=' in ids are written literally instead of as unicode escapes.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final boolean apparatus;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    public ArsNouveauForm(boolean apparatus) {
        this.apparatus = apparatus;
        // Slot 0 is the reagent (apparatus) or the input (imbuement) — keeping
        // the same leading slot lets one parser serve both.
        slots.add(new Slot(Role.INPUT, apparatus ? "Reagent" : "Input", 1, 1));
        // Ring around the centre in row-major order, top row first.
        int[][] ring = {{0, 0}, {1, 0}, {2, 0}, {0, 1}, {2, 1}, {0, 2}, {1, 2}, {2, 2}};
        // These eight positions become slots 1 to 8, in the order that pedestalItems entries are
        // written and read.
        for (int[] c : ring) slots.add(new Slot(Role.INPUT, "Pedestal", c[0], c[1]));
        // The output lands at index 9, which toJson and parse both read directly.
        slots.add(new Slot(Role.OUTPUT, apparatus ? "Result" : "Output", 4, 1));

        // Field keys equal the JSON property names, so toJson and parse look each value up under
        // the same string.
        if (apparatus) {
            fields.add(new Field("sourceCost", "Source", Field.Kind.INT, false));
            fields.add(new Field("count", "Count", Field.Kind.INT, false));
            fields.add(new Field("keepNbtOfReagent", "KeepNBT", Field.Kind.BOOL, true));
        } else {
            fields.add(new Field("source", "Source", Field.Kind.INT, false));
            fields.add(new Field("count", "Count", Field.Kind.INT, false));
        }
    }

    @Override public String label() {
        return apparatus ? "Ars Nouveau Enchanting Apparatus" : "Ars Nouveau Imbuement";
    }

    @Override public String typeId() {
        return apparatus ? "ars_nouveau:enchanting_apparatus" : "ars_nouveau:imbuement";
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

        String main = v(slotValues, 0);
        JsonArray pedestals = new JsonArray();
        // Blank pedestals are skipped, so gaps close up: values only in slots 2 and 6 give a
        // two-element array, which parse puts back into slots 1 and 2.
        for (int i = 1; i <= 8; i++) {
            String s = v(slotValues, i);
            if (s != null && !s.isBlank()) pedestals.add(RecipeForms.ingredient(s));
        }

        String resultId = v(slotValues, 9);
        JsonObject out = null;
        if (resultId != null && !resultId.isBlank()) {
            out = new JsonObject();
            // A blank or non-numeric count becomes 1.
            out.addProperty("count", parseInt(fieldValues.get("count"), 1));
            out.addProperty("id", resultId);
        }

        if (apparatus) {
            if (main != null && !main.isBlank()) o.add("reagent", RecipeForms.ingredient(main));
            // pedestalItems is written even when empty, because parse returns null when it is
            // missing.
            o.add("pedestalItems", pedestals);
            if (out != null) o.add("result", out);
            o.addProperty("sourceCost", parseInt(fieldValues.get("sourceCost"), 0));
            // The flag is written only when true, and parse registers false as the default for
            // that key.
            if (parseBool(fieldValues.get("keepNbtOfReagent"), false)) {
                o.addProperty("keepNbtOfReagent", true);
            }
        } else {
            // Key order differs from the apparatus branch, and JsonObject keeps insertion order,
            // so these lines decide the printed layout.
            if (main != null && !main.isBlank()) o.add("input", RecipeForms.ingredient(main));
            if (out != null) o.add("output", out);
            o.add("pedestalItems", pedestals);
            o.addProperty("source", parseInt(fieldValues.get("source"), 0));
        }
        return PRETTY.toJson(o);
    }

    @Override
    public Parsed parse(JsonObject o) {
        if (!typeId().equals(RecipeParse.type(o))) return null;
        List<String> slots = RecipeParse.blanks(slots().size());
        Map<String, String> fields = new HashMap<>();
        Map<String, JsonElement> defaults = new HashMap<>();

        JsonElement ped = o.get("pedestalItems");
        // More than eight entries can't fit the pedestal slots, so such a recipe is rejected.
        if (ped == null || !ped.isJsonArray() || ped.getAsJsonArray().size() > 8) return null;
        JsonArray pa = ped.getAsJsonArray();
        for (int i = 0; i < pa.size(); i++) {
            RecipeParse.set(slots, 1 + i, RecipeParse.ingredient(pa.get(i)));
        }

        JsonElement out = o.get(apparatus ? "result" : "output");
        if (out != null && out.isJsonObject()) {
            RecipeParse.set(slots, 9, RecipeParse.stackId(out));
            // The count field is set only when an output object exists.
            fields.put("count", String.valueOf(RecipeParse.intOr(out.getAsJsonObject(), "count", 1)));
        }

        if (apparatus) {
            if (o.has("reagent")) RecipeParse.set(slots, 0, RecipeParse.ingredient(o.get("reagent")));
            fields.put("sourceCost", String.valueOf(RecipeParse.intOr(o, "sourceCost", 0)));
            if (o.has("keepNbtOfReagent")) fields.put("keepNbtOfReagent", String.valueOf(o.get("keepNbtOfReagent").getAsBoolean()));
            defaults.put("keepNbtOfReagent", new JsonPrimitive(false));
        } else {
            if (o.has("input")) RecipeParse.set(slots, 0, RecipeParse.ingredient(o.get("input")));
            fields.put("source", String.valueOf(RecipeParse.intOr(o, "source", 0)));
        }
        return RecipeParse.verify(this, slots, fields, o, defaults);
    }

    /**
     * Indexes past the end read as null, so a short list behaves like trailing empty slots.
     */
    private static String v(List<String> values, int i) {
        return i < values.size() ? values.get(i) : null;
    }

    /**
     * The text is trimmed first, so " 3 " gives 3, while "abc" falls back to def.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * def is used only for null or blank text; any other text that is not "true" in some letter
     * case gives false.
     */
    private static boolean parseBool(String s, boolean def) {
        if (s == null || s.isBlank()) return def;
        return Boolean.parseBoolean(s.trim());
    }
}
