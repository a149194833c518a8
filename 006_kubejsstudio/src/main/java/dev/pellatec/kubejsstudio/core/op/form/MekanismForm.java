/*
 * Converts between an editor's slot and field values and JSON for Mekanism item recipes, with the
 * kind string choosing the layout and the type id "mekanism:" + kind. The "combining" kind has
 * three slots, main input, extra input and output; any other kind has two, input and output.
 * Inputs are written as count stacks with either an item or a tag, and outputs as count plus id.
 * parse demands every stack, reading inputs through inStack and outputs through outStack, and
 * passes the result to RecipeParse.verify with no defaults.
 */
package dev.pellatec.kubejsstudio.core.op.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellatec.kubejsstudio.core.op.RecipeForm;
import dev.pellatec.kubejsstudio.core.op.RecipeParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in forms for Mekanism item recipes: {@code combining} (main and extra
 * input) and single-input kinds (one input, one output).
 *
 * <p>Inputs are written as {@code {count, item}} or, for a {@code #tag} value,
 * {@code {count, tag}} stacks rather than bare ids.
 */
public final class MekanismForm implements RecipeForm {

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final String kind;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    public MekanismForm(String kind) {
        this.kind = kind;
        // Any kind other than "combining" gets the single-input layout.
        if (kind.equals("combining")) {
            slots.add(new Slot(Role.INPUT, "Main input", 0, 0));
            slots.add(new Slot(Role.INPUT, "Extra input", 0, 1));
            slots.add(new Slot(Role.OUTPUT, "Output", 2, 0));
            fields.add(new Field("mainCount", "Main", Field.Kind.INT, false));
            fields.add(new Field("extraCount", "Extra", Field.Kind.INT, false));
            fields.add(new Field("outputCount", "Out", Field.Kind.INT, false));
        } else {
            slots.add(new Slot(Role.INPUT, "Input", 0, 0));
            slots.add(new Slot(Role.OUTPUT, "Output", 2, 0));
            fields.add(new Field("inputCount", "In", Field.Kind.INT, false));
            fields.add(new Field("outputCount", "Out", Field.Kind.INT, false));
        }
    }

    @Override public String label() {
        // The first character is upper-cased, so "crushing" gives "Mekanism Crushing"; this
        // requires kind to be non-empty.
        return "Mekanism " + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    }

    @Override public String typeId() {
        return "mekanism:" + kind;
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

        if (kind.equals("combining")) {
            String main = v(slotValues, 0);
            String extra = v(slotValues, 1);
            String out = v(slotValues, 2);
            if (main != null && !main.isBlank()) {
                // Each input count comes from its own field and defaults to 1 when blank or
                // invalid.
                o.add("main_input", stack(main, parseInt(fieldValues.get("mainCount"), 1)));
            }
            if (extra != null && !extra.isBlank()) {
                o.add("extra_input", stack(extra, parseInt(fieldValues.get("extraCount"), 1)));
            }
            if (out != null && !out.isBlank()) {
                // Outputs use an id key with no tag handling, unlike the input stacks.
                JsonObject outJson = new JsonObject();
                outJson.addProperty("count", parseInt(fieldValues.get("outputCount"), 1));
                outJson.addProperty("id", out);
                o.add("output", outJson);
            }
        } else {
            String in = v(slotValues, 0);
            String out = v(slotValues, 1);
            if (in != null && !in.isBlank()) {
                o.add("input", stack(in, parseInt(fieldValues.get("inputCount"), 1)));
            }
            if (out != null && !out.isBlank()) {
                JsonObject outJson = new JsonObject();
                outJson.addProperty("count", parseInt(fieldValues.get("outputCount"), 1));
                outJson.addProperty("id", out);
                o.add("output", outJson);
            }
        }
        return PRETTY.toJson(o);
    }

    @Override
    public Parsed parse(JsonObject o) {
        if (!typeId().equals(RecipeParse.type(o))) return null;
        List<String> slots = RecipeParse.blanks(slots().size());
        Map<String, String> fields = new HashMap<>();

        if (kind.equals("combining")) {
            // Each stack is required, so a recipe missing any one of them returns null.
            if (!inStack(o.get("main_input"), slots, 0, fields, "mainCount")) return null;
            if (!inStack(o.get("extra_input"), slots, 1, fields, "extraCount")) return null;
            if (!outStack(o.get("output"), slots, 2, fields, "outputCount")) return null;
        } else {
            if (!inStack(o.get("input"), slots, 0, fields, "inputCount")) return null;
            if (!outStack(o.get("output"), slots, 1, fields, "outputCount")) return null;
        }
        // No defaults are registered, because toJson writes no optional scalar keys.
        return RecipeParse.verify(this, slots, fields, o, Map.of());
    }

    /**
     * Fills slot i from RecipeParse.stackId and stores the stack's count, defaulting to 1, under
     * countKey. It returns false when the element is not an object or no id is found.
     */
    private static boolean inStack(JsonElement el, List<String> slots, int i,
            Map<String, String> fields, String countKey) {
        if (el == null || !el.isJsonObject()) return false;
        String id = RecipeParse.stackId(el);
        if (id == null) return false;
        RecipeParse.set(slots, i, id);
        fields.put(countKey, String.valueOf(RecipeParse.intOr(el.getAsJsonObject(), "count", 1)));
        return true;
    }

    private static boolean outStack(JsonElement el, List<String> slots, int i,
            Map<String, String> fields, String countKey) {
        // Reads id directly instead of through stackId, which matches the output shape toJson
        // writes.
        if (el == null || !el.isJsonObject() || !el.getAsJsonObject().has("id")) return false;
        RecipeParse.set(slots, i, el.getAsJsonObject().get("id").getAsString());
        fields.put(countKey, String.valueOf(RecipeParse.intOr(el.getAsJsonObject(), "count", 1)));
        return true;
    }

    private static JsonObject stack(String s, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("count", count);
        // A leading '#' marks a tag and is stripped: "#c:ores" with count 2 becomes
        // {"count":2,"tag":"c:ores"}.
        if (s != null && s.startsWith("#")) o.addProperty("tag", s.substring(1));
        else o.addProperty("item", s);
        return o;
    }

    /**
     * Indexes past the end read as null, so missing trailing values count as empty slots.
     */
    private static String v(List<String> values, int i) {
        return i < values.size() ? values.get(i) : null;
    }

    /**
     * Blank or non-numeric text gives def after trimming, so "x" gives the default count of 1.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
