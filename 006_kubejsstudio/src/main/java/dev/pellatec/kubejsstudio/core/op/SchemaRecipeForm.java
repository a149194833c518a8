package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellatec.kubejsstudio.client.intel.KubeSchemas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A generic schema-driven recipe form: builds its layout (slots + fields) from an arbitrary recipe
 * {@link KubeSchemas.Schema}. Item inputs become input slots, item outputs become output slots,
 * fluids become fluid slots (written with 1000 mB), and other keys become fields. It bridges to
 * the UI's flat canonical representation (slot lists + string fields).
 */
public final class SchemaRecipeForm implements RecipeForm {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final KubeSchemas.Schema schema;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();
    private final List<KubeSchemas.Key> slotKeys = new ArrayList<>();
    private final List<KubeSchemas.Key> fieldKeys = new ArrayList<>();

    public SchemaRecipeForm(KubeSchemas.Schema schema) {
        this.schema = schema;
        // Lay the INPUT slots out in up to 3 columns depending on their count, so a recipe with
        // many inputs doesn't render as a long single column. Outputs always go in their own
        // column to the right.
        int inCount = 0;
        for (KubeSchemas.Key k : schema.keys()) {
            // Fluid inputs count toward the column layout as well as item inputs.
            if ((isFluid(k) || isItemSlot(k)) && !k.role().equals("output")) inCount++;
        }
        // For example, 1–3 inputs use 1 column, 4–6 use 2, and 7 or more use 3.
        final int inCols = inCount <= 3 ? 1 : (inCount <= 6 ? 2 : 3);
        int in = 0, out = 0;
        for (KubeSchemas.Key k : schema.keys()) {
            boolean fluid = isFluid(k);
            if (fluid || isItemSlot(k)) {
                boolean o = k.role().equals("output");
                Role role = fluid ? (o ? Role.FLUID_OUT : Role.FLUID_IN) : (o ? Role.OUTPUT : Role.INPUT);
                if (o) {
                    // Outputs sit at column inCols + 1, leaving one empty column gap. With 2 input
                    // columns, outputs go in column 3.
                    slots.add(new Slot(role, k.name(), inCols + 1, out++));
                } else {
                    // Inputs fill row by row. With 2 columns, inputs 0–3 land at (0,0), (1,0),
                    // (0,1) and (1,1).
                    slots.add(new Slot(role, k.name(), in % inCols, in / inCols));
                    in++;
                }
                // slotKeys stays parallel to slots, so index i of the UI's value list maps to
                // slotKeys.get(i).
                slotKeys.add(k);
            } else {
                fields.add(new Field(k.name(), k.name(), fieldKind(k.type()), k.optional()));
                fieldKeys.add(k);
            }
        }
    }

    /** Fluid-typed key. */
    private static boolean isFluid(KubeSchemas.Key k) {
        // Checked before isItemSlot, so a type naming both fluid and item becomes a fluid slot.
        return k.type().toLowerCase(Locale.ROOT).contains("fluid");
    }

    /** Item / ingredient-typed key that fits a single item slot. */
    private static boolean isItemSlot(KubeSchemas.Key k) {
        String t = k.type().toLowerCase(Locale.ROOT);
        return t.contains("item") || t.contains("ingredient") || t.contains("itemstack");
    }

    private static Field.Kind fieldKind(String type) {
        String t = type.toLowerCase(Locale.ROOT);
        // These are substring tests and the first match wins, so their order decides the kind.
        if (t.contains("int") || t.contains("long")) return Field.Kind.INT;
        if (t.contains("float") || t.contains("double")) return Field.Kind.FLOAT;
        if (t.contains("bool")) return Field.Kind.BOOL;
        return Field.Kind.TEXT; // strings, ids, tags and any other leftover type
    }

    @Override public String label() { return schema.id(); }
    @Override public String typeId() { return schema.id(); }
    @Override public List<Slot> slots() { return slots; }
    @Override public List<Field> fields() { return fields; }

    @Override
    public String toJson(List<String> slotValues, Map<String, String> fieldValues) {
        JsonObject o = new JsonObject();
        o.addProperty("type", schema.id());
        for (int i = 0; i < slotKeys.size(); i++) {
            // A value list shorter than the slots is read as blank for the missing ones.
            String v = i < slotValues.size() ? slotValues.get(i) : null;
            if (v == null || v.isBlank()) continue; // omit empty slots
            KubeSchemas.Key k = slotKeys.get(i);
            // The amount is fixed at 1000. A source recipe with any other amount fails verify and
            // does not parse.
            if (isFluid(k)) o.add(k.name(), CreateForms.fluidJson(v, 1000));
            else o.add(k.name(), RecipeForms.ingredient(v));
        }
        for (KubeSchemas.Key k : fieldKeys) {
            String v = fieldValues.get(k.name());
            if (v == null || v.isBlank()) continue; // omit empty — don't fabricate 0/false
            switch (fieldKind(k.type())) {
                // Unparsable numbers are written as 0. On the parse path this mismatch makes
                // verify reject the recipe.
                case INT -> o.addProperty(k.name(), safeLong(v));
                case FLOAT -> o.addProperty(k.name(), safeDouble(v));
                // Any text other than "true", ignoring case, is written as false.
                case BOOL -> o.addProperty(k.name(), Boolean.parseBoolean(v));
                case TEXT -> o.addProperty(k.name(), v);
            }
        }
        return PRETTY.toJson(o);
    }

    @Override
    public Parsed parse(JsonObject o) {
        // A recipe of another type is not this form's to parse.
        if (!schema.id().equals(RecipeParse.type(o))) return null;
        List<String> slots = RecipeParse.blanks(slotKeys.size());
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < slotKeys.size(); i++) {
            KubeSchemas.Key k = slotKeys.get(i);
            JsonElement el = o.get(k.name());
            // An absent key stays blank, and toJson omits blanks, so the round trip still matches.
            if (el == null) continue;
            if (isFluid(k)) {
                String f = fluidSlot(el);
                if (f == null) return null;
                RecipeParse.set(slots, i, f);
            } else {
                // An ingredient that decodes to null is stored as "". toJson then omits the key
                // the source had, so verify fails.
                RecipeParse.set(slots, i, RecipeParse.ingredient(el));
            }
        }
        for (KubeSchemas.Key k : fieldKeys) {
            JsonElement el = o.get(k.name());
            if (el == null) continue;
            if (!el.isJsonPrimitive()) return null; // non-scalar values can't be held in a field
            // Scalars are kept as text. An INT field holding 2.5 is re-encoded as 0, and verify
            // rejects it.
            fields.put(k.name(), el.getAsString());
        }
        // Final gate: re-encode and check a lossless match with the source (no defaults ignored).
        return RecipeParse.verify(this, slots, fields, o, Map.of());
    }

    /** Pulls the fluid id (or {@code #tag}) from a fluid-slot JSON object. */
    private static String fluidSlot(JsonElement el) {
        // A non-object fluid value returns null, which aborts the whole parse.
        if (!el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        if (o.has("fluid")) return o.get("fluid").getAsString();
        if (o.has("tag")) return "#" + o.get("tag").getAsString();
        return null;
    }

    /**
     * Surrounding spaces are trimmed. Unparsable text becomes zero rather than failing.
     */
    private static long safeLong(String s) { try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0L; } }
    private static double safeDouble(String s) { try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0.0; } }
}
