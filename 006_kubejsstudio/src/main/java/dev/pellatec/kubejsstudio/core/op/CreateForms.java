package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Builders for Create-style recipe JSON: processing recipes, two-input
 * recipes, {@code create:mechanical_crafting} and
 * {@code create:sequenced_assembly}.
 *
 * <p>Input items go through {@link RecipeForms#ingredient(String)}, fluids
 * are written as {@code neoforge:single} or {@code neoforge:tag} ingredients,
 * heat is {@code heat_requirement}.
 */
public final class CreateForms {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** An output. A {@code chance} outside (0, 1) is omitted in the JSON. */
    public record ItemOut(String id, int count, double chance) {}

    /** A result slot with chance and components given as text. */
    public record Out(String id, int count, String chance, String comps) {}

    /** A fluid id (or {@code #tag}) with an amount. */
    public record FluidStack(String id, int amount) {}

    /** One sequence step: deploying takes an item, filling takes a fluid. */
    public record SeqStep(String type, String held, boolean keepHeld, String fluid, String fluidAmt) {}

    /**
     * Builds a processing recipe (mixing, pressing, compacting, ...).
     * {@code heat} of {@code none} or blank omits the field; a
     * non-positive {@code time} omits the processing time.
     */
    public static String processing(String type, List<String> ingredients, FluidStack fluidIn,
            List<ItemOut> outputs, FluidStack fluidOut, int time, String heat) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        JsonArray ings = new JsonArray();
        for (String s : ingredients) ings.add(RecipeForms.ingredient(s));
        // A fluid input always comes after every item ingredient in the array.
        if (fluidIn != null) ings.add(fluid(fluidIn));
        o.add("ingredients", ings);
        JsonArray results = new JsonArray();
        for (ItemOut out : outputs) {
            JsonObject r = new JsonObject();
            r.addProperty("id", out.id());
            // A count of 1 or less is left out, so 0 and negative counts are not written either.
            if (out.count() > 1) r.addProperty("count", out.count());
            // Both bounds are exclusive: 0.25 is written, while 0 and 1.0 are left out.
            if (out.chance() > 0 && out.chance() < 1) r.addProperty("chance", out.chance());
            results.add(r);
        }
        // A fluid result always follows the item results.
        if (fluidOut != null) {
            JsonObject r = new JsonObject();
            r.addProperty("id", fluidOut.id());
            r.addProperty("amount", fluidOut.amount());
            results.add(r);
        }
        o.add("results", results);
        if (time > 0) o.addProperty("processing_time", time);
        if (heat != null && !heat.isBlank() && !heat.equals("none")) {
            o.addProperty("heat_requirement", heat);
        }
        return PRETTY.toJson(o);
    }

    /**
     * Builds a processing recipe like the 7-arg builder, with text chances,
     * optional result components and optional {@code neoforge:conditions}.
     */
    public static String processing(String type, List<String> ingredients, FluidStack fluidIn,
            List<Out> outputs, FluidStack fluidOut, int time, String heat, String conditions) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        // Any non-null text is parsed as JSON. Malformed text throws from Gson instead of being
        // skipped.
        if (conditions != null) o.add("neoforge:conditions", JsonParser.parseString(conditions));
        JsonArray ings = new JsonArray();
        for (String s : ingredients) ings.add(RecipeForms.ingredient(s));
        if (fluidIn != null) ings.add(fluid(fluidIn));
        o.add("ingredients", ings);
        JsonArray results = new JsonArray();
        for (Out out : outputs) {
            JsonObject r = new JsonObject();
            r.addProperty("id", out.id());
            if (out.count() > 1) r.addProperty("count", out.count());
            // The chance stays text until chanceNum turns it into a number, or drops it when it is
            // blank, invalid or outside (0, 1).
            JsonElement ch = chanceNum(out.chance());
            if (ch != null) r.add("chance", ch);
            // Components are added only when non-blank, and the parsed JSON is inserted as given.
            if (out.comps() != null && !out.comps().isBlank())
                r.add("components", JsonParser.parseString(out.comps()));
            results.add(r);
        }
        if (fluidOut != null) {
            JsonObject r = new JsonObject();
            r.addProperty("id", fluidOut.id());
            r.addProperty("amount", fluidOut.amount());
            results.add(r);
        }
        o.add("results", results);
        if (time > 0) o.addProperty("processing_time", time);
        if (heat != null && !heat.isBlank() && !heat.equals("none"))
            o.addProperty("heat_requirement", heat);
        return PRETTY.toJson(o);
    }

    /** A two-ingredient recipe (base plus applied item) with a single result slot. */
    public static String twoInput(String type, String base, String applied, boolean keepHeld,
            Out result, String conditions) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        if (conditions != null) o.add("neoforge:conditions", JsonParser.parseString(conditions));
        JsonArray ings = new JsonArray();
        ings.add(RecipeForms.ingredient(base));
        ings.add(RecipeForms.ingredient(applied));
        o.add("ingredients", ings);
        JsonArray results = new JsonArray();
        JsonObject r = new JsonObject();
        // Only the id, count and components of the result are written. Its chance is not.
        r.addProperty("id", result.id());
        if (result.count() > 1) r.addProperty("count", result.count());
        if (result.comps() != null && !result.comps().isBlank())
            r.add("components", JsonParser.parseString(result.comps()));
        results.add(r);
        o.add("results", results);
        // The key is written only when true, never as false.
        if (keepHeld) o.addProperty("keep_held_item", true);
        return PRETTY.toJson(o);
    }

    /**
     * Builds {@code create:mechanical_crafting} from a {@code w x h} grid.
     * {@code extra}, when given, is a JSON object whose fields are merged in.
     */
    public static String mechanicalGrid(String[] grid, int w, int h, String result, int count,
            String comps, String extra) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "create:mechanical_crafting");
        // Extra fields go in right after "type", so an extra "type" replaces
        // create:mechanical_crafting. Any "pattern", "key" or "result" in extra is overwritten by
        // the adds below.
        if (extra != null) {
            // The extra text must be a JSON object. A JSON array or primitive makes
            // getAsJsonObject throw.
            JsonObject ex = JsonParser.parseString(extra).getAsJsonObject();
            for (String k : ex.keySet()) o.add(k, ex.get(k));
        }
        ShapedPattern sp = ShapedPattern.ofGrid(grid, w, h);
        JsonArray pattern = new JsonArray();
        sp.pattern().forEach(pattern::add);
        o.add("pattern", pattern);
        JsonObject key = new JsonObject();
        for (Map.Entry<Character, String> e : sp.key().entrySet()) {
            key.add(String.valueOf(e.getKey()), RecipeForms.ingredient(e.getValue()));
        }
        o.add("key", key);
        JsonObject r = new JsonObject();
        r.addProperty("id", result);
        // Here the count is always written, even when it is 1, unlike in the processing builders.
        r.addProperty("count", count);
        if (comps != null && !comps.isBlank()) r.add("components", JsonParser.parseString(comps));
        o.add("result", r);
        return PRETTY.toJson(o);
    }

    /**
     * Builds {@code create:sequenced_assembly}: every step takes and returns
     * the transitional item, plus the held item for {@code create:deploying}
     * or the fluid for {@code create:filling}.
     */
    public static String sequenced(String ingredient, String transitional, int loops, List<Out> results,
            List<SeqStep> steps, String conditions) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "create:sequenced_assembly");
        if (conditions != null) o.add("neoforge:conditions", JsonParser.parseString(conditions));
        o.add("ingredient", RecipeForms.ingredient(ingredient));
        // Only a value of exactly 1 is left out. Zero and negative loop counts are written as
        // given.
        if (loops != 1) o.addProperty("loops", loops);
        JsonArray res = new JsonArray();
        for (Out out : results) {
            JsonObject r = new JsonObject();
            // This is a weight, not a probability, so values above 1 are kept: "120" stays 120.
            // Only blank, invalid or non-positive text is dropped.
            JsonElement w = weightNum(out.chance());
            if (w != null) r.add("chance", w);
            r.addProperty("id", out.id());
            res.add(r);
        }
        o.add("results", res);
        JsonArray seq = new JsonArray();
        for (SeqStep s : steps) {
            JsonObject step = new JsonObject();
            step.addProperty("type", s.type());
            JsonArray sings = new JsonArray();
            // The transitional item is always the first ingredient of every step. It uses the
            // "item" key, while results use "id".
            JsonObject trans = new JsonObject();
            trans.addProperty("item", transitional);
            sings.add(trans);
            // Other step types get only the transitional item, and their held and fluid values are
            // ignored.
            if ("create:deploying".equals(s.type())) {
                sings.add(RecipeForms.ingredient(s.held()));
            } else if ("create:filling".equals(s.type())) {
                // A missing or non-integer amount becomes 1000 through parseAmt.
                sings.add(fluid(new FluidStack(s.fluid(), parseAmt(s.fluidAmt()))));
            }
            step.add("ingredients", sings);
            JsonArray sres = new JsonArray();
            JsonObject tr = new JsonObject();
            tr.addProperty("id", transitional);
            sres.add(tr);
            step.add("results", sres);
            // This is written for any step type whose keepHeld is set, not only for deploying.
            if (s.keepHeld()) step.addProperty("keep_held_item", true);
            seq.add(step);
        }
        o.add("sequence", seq);
        JsonObject ti = new JsonObject();
        ti.addProperty("id", transitional);
        o.add("transitional_item", ti);
        return PRETTY.toJson(o);
    }

    /** The chance as a number, or {@code null} when blank, unparsable or outside (0, 1). */
    private static JsonElement chanceNum(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            double d = Double.parseDouble(text.trim());
            // The bounds are exclusive: "0" and "1" give null, "0.5" passes.
            if (d <= 0 || d >= 1) return null;
            // The BigDecimal is built from the trimmed text so it keeps the decimal digits as
            // typed. Text that Double accepts but BigDecimal rejects, such as "NaN" or "0.5f",
            // throws here and yields null.
            return new JsonPrimitive(new BigDecimal(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The weight as a number, or {@code null} when blank, unparsable or not positive. */
    private static JsonElement weightNum(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            double d = Double.parseDouble(text.trim());
            if (d <= 0) return null;
            // The number is built the same way as in chanceNum, so a typed weight keeps its
            // digits.
            return new JsonPrimitive(new BigDecimal(text.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null or non-integer amount falls back to 1000. Negative integers are returned unchanged.
     */
    private static int parseAmt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 1000;
        }
    }

    /** A fluid ingredient as JSON. */
    public static JsonObject fluidJson(String id, int amount) {
        return fluid(new FluidStack(id, amount));
    }

    private static JsonObject fluid(FluidStack f) {
        JsonObject o = new JsonObject();
        // A leading '#' selects a tag and is stripped: "#c:water" becomes tag "c:water". The
        // amount is written in both branches.
        if (f.id().startsWith("#")) {
            o.addProperty("type", "neoforge:tag");
            o.addProperty("amount", f.amount());
            o.addProperty("tag", f.id().substring(1));
        } else {
            o.addProperty("type", "neoforge:single");
            o.addProperty("amount", f.amount());
            o.addProperty("fluid", f.id());
        }
        return o;
    }

    /** Builds {@code create:mechanical_crafting} from a symbol grid. */
    public static String mechanicalCrafting(String[] grid, String result, int count) {
        // This overload writes no components and no extra fields. The count is always written.
        ShapedPattern sp = ShapedPattern.of(grid);

        JsonObject o = new JsonObject();
        o.addProperty("type", "create:mechanical_crafting");
        JsonArray pattern = new JsonArray();
        sp.pattern().forEach(pattern::add);
        o.add("pattern", pattern);
        JsonObject key = new JsonObject();
        for (Map.Entry<Character, String> e : sp.key().entrySet()) {
            key.add(String.valueOf(e.getKey()), RecipeForms.ingredient(e.getValue()));
        }
        o.add("key", key);
        JsonObject r = new JsonObject();
        r.addProperty("id", result);
        r.addProperty("count", count);
        o.add("result", r);
        return PRETTY.toJson(o);
    }

    private CreateForms() {}
}
