package dev.pellatec.kubejsstudio.client.ui.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure (MC-free) detection and parsing of recipe JSON into editable models.
 *
 * <p>Families:
 * <ul>
 *   <li><b>Visual</b> — 3x3 grid, shaped, shapeless, smelting, blasting,
 *       smoking, campfire_cooking, smithing_transform, stonecutting.</li>
 *   <li><b>Special</b> — vanilla recipes whose crafting logic lives in code;
 *       only the {@code category} field is surfaced.</li>
 *   <li><b>Create</b> — machine/fan processing, mechanical crafting and
 *       sequenced assembly.</li>
 * </ul>
 *
 * <p>Anything that is not exactly representable in a family (unknown types,
 * unexpected fields, malformed files) is rejected (returns null).
 */
final class RecipeDoc {

    // ==================================================================
    // Special recipes — opaque, preserve-only
    // ==================================================================

    /** Vanilla special crafting recipe types. */
    record Special(String id, String label, String desc) {}

    static final List<Special> SPECIALS = List.of(
            new Special("minecraft:crafting_special_armordye",           "Armor dyeing",        "Dye leather armor with dyes"),
            new Special("minecraft:crafting_special_bannerduplicate",    "Banner duplicate",    "Copy a banner pattern"),
            new Special("minecraft:crafting_special_bookcloning",        "Book cloning",        "Copy a written book"),
            new Special("minecraft:crafting_special_shulkerboxcoloring", "Shulker coloring",    "Dye a shulker box"),
            new Special("minecraft:crafting_special_tippedarrow",        "Tipped arrow",        "Arrows around a lingering potion"),
            new Special("minecraft:crafting_special_firework_rocket",    "Firework rocket",     "Gunpowder, paper and stars"),
            new Special("minecraft:crafting_special_firework_star",      "Firework star",       "Gunpowder, dye and shapes"),
            new Special("minecraft:crafting_special_firework_star_fade", "Firework star fade",  "Add fade colors to a star"),
            new Special("minecraft:crafting_special_mapcloning",         "Map cloning",         "Copy a filled map"),
            new Special("minecraft:crafting_special_mapextending",       "Map extending",       "Enlarge a map with paper"),
            new Special("minecraft:crafting_special_repairitem",         "Repair item",         "Combine two damaged items"),
            new Special("minecraft:crafting_special_shielddecoration",   "Shield decoration",   "Apply a banner to a shield"),
            new Special("minecraft:crafting_special_suspiciousstew",     "Suspicious stew",     "Bowl, mushrooms and a flower"),
            new Special("minecraft:crafting_decorated_pot",              "Decorated pot",       "Four sherds or bricks"));

    /** Maximum number of extra (secondary) outputs of a Create processing recipe. */
    static final int MAX_EXTRA = 6;

    /**
     * This never returns null. An unlisted type gets its own id as the label and an empty
     * description.
     */
    static Special specialOf(String type) {
        for (Special sp : SPECIALS) if (sp.id().equals(type)) return sp;
        return new Special(type, type, "");
    }

    /** Editable view of a special recipe; an empty {@code category} means none. */
    record SpecialData(String type, String category) {}

    /**
     * Recognise a crafting_special_* (or decorated pot) recipe. Only the
     * {@code category} field is surfaced for editing. Returns null if this is
     * not a viewable special recipe type.
     */
    static SpecialData parseSpecial(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String t = o.has("type") ? o.get("type").getAsString() : "";
            // Matching is by prefix, so any crafting_special_ type is accepted, including ones not
            // listed in SPECIALS.
            if (!t.startsWith("minecraft:crafting_special_")
                    && !t.equals("minecraft:crafting_decorated_pot")) return null;
            // An absent category is stored as "", which SpecialData treats as none.
            String cat = o.has("category") ? o.get("category").getAsString() : "";
            return new SpecialData(t, cat);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ==================================================================
    // Visual (3x3 grid) recipes
    // ==================================================================

    /** A crafting recipe parsed into the editable visual model. */
    record Visual(RType rt, String[] grid, String[] inputs, String result, int count,
            String comps, String group, String category, String xp, String time) {}

    /**
     * Parse a recipe JSON into a {@link Visual}, or return {@code null} when it
     * cannot be represented (unknown type, non-simple result, oversized grid,
     * missing ingredients, malformed file).
     */
    static Visual parseVisual(String json) {
        RType rt;
        String res, group, category, xpStr = null, timeStr = null, comps = null;
        int count;
        // Null entries in these fixed-size arrays mean empty slots. The grid is 3x3 row-major, and
        // inputs hold up to three ingredients.
        String[] g = new String[9];
        String[] in = new String[3];
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String type = o.has("type") ? o.get("type").getAsString() : "";
            rt = switch (type) {
                case "minecraft:crafting_shaped" -> RType.SHAPED;
                case "minecraft:crafting_shapeless" -> RType.SHAPELESS;
                case "minecraft:smelting" -> RType.SMELTING;
                case "minecraft:blasting" -> RType.BLASTING;
                case "minecraft:smoking" -> RType.SMOKING;
                case "minecraft:campfire_cooking" -> RType.CAMPFIRE;
                case "minecraft:stonecutting" -> RType.STONECUTTING;
                case "minecraft:smithing_transform" -> RType.SMITHING;
                default -> null;
            };
            if (rt == null) return null;

            JsonElement resEl = o.get("result");
            res = resultIdOf(resEl);
            // A result written with the "item" key is readable by resultIdOf but fails
            // simpleStack, so such visual recipes are rejected.
            if (res == null || !simpleStack(resEl)) return null;
            count = resultCountOf(resEl);
            // cooking results must have a count of 1
            if (rt.cook() && count != 1) return null;
            if (resEl.isJsonObject() && resEl.getAsJsonObject().has("components"))
                comps = resEl.getAsJsonObject().get("components").toString();
            group = o.has("group") ? o.get("group").getAsString() : "";
            category = o.has("category") ? o.get("category").getAsString() : "";

            switch (rt) {
                case SHAPED -> {
                    if (!o.has("pattern") || !o.has("key")) return null;
                    JsonArray pat = o.getAsJsonArray("pattern");
                    JsonObject key = o.getAsJsonObject("key");
                    // Patterns larger than 3x3 do not fit the visual grid.
                    if (pat.size() > 3) return null;
                    for (int r = 0; r < pat.size(); r++) {
                        String line = pat.get(r).getAsString();
                        if (line.length() > 3) return null;
                        for (int c = 0; c < line.length(); c++) {
                            char ch = line.charAt(c);
                            if (ch == ' ') continue;
                            // A pattern character with no entry in the key gives key.get(...) ==
                            // null. parseIngredient then returns null and the recipe is rejected.
                            String ing = parseIngredient(key.get(String.valueOf(ch)));
                            if (ing == null) return null; // missing or empty key entry
                            // The grid uses a stride of 3, so row 1, column 2 is cell 5. A space,
                            // or a row shorter than 3, leaves that cell null, meaning empty.
                            g[r * 3 + c] = ing;
                        }
                    }
                }
                case SHAPELESS -> {
                    if (!o.has("ingredients")) return null;
                    JsonArray ings = o.getAsJsonArray("ingredients");
                    if (ings.size() > 9) return null;
                    for (int i = 0; i < ings.size(); i++) {
                        String ing = parseIngredient(ings.get(i));
                        if (ing == null) return null;
                        g[i] = ing;
                    }
                }
                case SMITHING -> {
                    in[0] = parseIngredient(o.get("template"));
                    in[1] = parseIngredient(o.get("base"));
                    in[2] = parseIngredient(o.get("addition"));
                    // All three smithing slots are required.
                    if (in[0] == null || in[1] == null || in[2] == null) return null;
                }
                default -> { // single-ingredient
                    in[0] = parseIngredient(o.get("ingredient"));
                    if (in[0] == null) return null;
                }
            }
            if (rt.cook()) {
                // The experience value goes through getAsFloat, so an on-disk 1 is surfaced as
                // "1.0". An absent field becomes "0".
                xpStr = o.has("experience") ? String.valueOf(o.get("experience").getAsFloat()) : "0";
                // When cookingtime is absent, the type's default is filled in. The model therefore
                // cannot tell an omitted time from an explicit default.
                timeStr = o.has("cookingtime") ? String.valueOf(o.get("cookingtime").getAsInt())
                        : String.valueOf(rt.defaultCookTime());
            }
        } catch (RuntimeException e) {
            return null;
        }
        return new Visual(rt, g, in, res, count, comps, group, category, xpStr, timeStr);
    }


    // ==================================================================
    // Create machine recipes
    // ==================================================================

    /** A Create machine/fan recipe in its on-disk shape, sanitized as a unit. */
    record Create(RType rt, String[] grid, String[] inputs,
            String fluidIn, String fluidInAmt,
            String fluidOut, String fluidOutAmt,
            String result, String comps, int count,
            String[] extraOut, String[] extraCount, String[] extraChance,
            String[] extraComps,
            String time, String heat, boolean keepHeld, String conditions) {}

    /** Create mechanical crafting — preserve-only visual model. */
    record Mech(String[] grid, int w, int h, String result, String comps, int count,
            String raw, String extra) {}

    /** One step of a sequenced-assembly sequence. */
    record SeqStep(RType kind, String held, boolean keepHeld, String fluid, String fluidAmt) {}

    /** Create sequenced assembly — preserve-only model. */
    record Seq(String ingredient, String transitional, int loops, boolean loopsPresent,
            java.util.List<String> resultIds, java.util.List<String> resultChances,
            java.util.List<SeqStep> steps, String conditions) {}

    static RType createTypeOf(String json) {
        try {
            // A missing "type" key makes get(...) null. The resulting exception is caught below,
            // and the method returns null.
            String t = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
            return switch (t) {
                case "create:mixing" -> RType.MIXING;
                case "create:compacting" -> RType.COMPACTING;
                case "create:crushing" -> RType.CRUSHING;
                case "create:milling" -> RType.MILLING;
                case "create:cutting" -> RType.CUTTING;
                case "create:pressing" -> RType.PRESSING;
                case "create:deploying" -> RType.DEPLOYING;
                case "create:item_application" -> RType.ITEM_APPLICATION;
                case "create:filling" -> RType.FILLING;
                case "create:emptying" -> RType.EMPTYING;
                case "create:splashing" -> RType.SPLASHING;
                case "create:haunting" -> RType.HAUNTING;
                case "create:sandpaper_polishing" -> RType.SANDPAPER_POLISHING;
                case "create:mechanical_crafting" -> RType.MECHANICAL_CRAFTING;
                case "create:sequenced_assembly" -> RType.SEQUENCED_ASSEMBLY;
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Parse a Create machine/fan recipe, or null if it isn't one. */
    static Create parseCreate(String json) {
        RType rt = createTypeOf(json);
        // mech crafting + sequenced assembly are parsed separately
        if (rt == null || rt == RType.MECHANICAL_CRAFTING || rt == RType.SEQUENCED_ASSEMBLY) return null;
        try { return parseProcessing(JsonParser.parseString(json).getAsJsonObject(), rt); }
        catch (RuntimeException e) { return null; }
    }

    /** Parse a Create mechanical-crafting recipe, or null if it isn't one. */
    static Mech parseMech(String json) {
        if (createTypeOf(json) != RType.MECHANICAL_CRAFTING) return null;
        // The full original text is passed along so the preserve-only model can keep it.
        try { return parseMech(JsonParser.parseString(json).getAsJsonObject(), json); }
        catch (RuntimeException e) { return null; }
    }

    /** Parse a Create sequenced-assembly recipe, or null if it isn't one. */
    static Seq parseSequenced(String json) {
        if (createTypeOf(json) != RType.SEQUENCED_ASSEMBLY) return null;
        try { return parseSequenced(JsonParser.parseString(json).getAsJsonObject()); }
        catch (RuntimeException e) { return null; }
    }

    /**
     * Parse a mechanical-crafting recipe: a bounded 1..9 x 1..9 pattern
     * grid of ingredients into grid cells plus a w×h size. {@code count} is
     * clamped to 1..99; fields other than type/pattern/key/result are kept
     * in {@code extra}.
     */
    private static Mech parseMech(JsonObject o, String raw) {
        JsonObject extra = new JsonObject();
        // Every key other than the four modelled ones is gathered into extra. extra is null when
        // nothing is left over.
        for (String k : o.keySet())
            if (!java.util.List.of("type", "pattern", "key", "result").contains(k))
                extra.add(k, o.get(k));
        JsonArray pat = o.getAsJsonArray("pattern");
        JsonObject key = o.getAsJsonObject("key");
        int h = pat.size();
        if (h < 1 || h > 9) return null;
        int w = 0;
        // The width is the longest row, so shorter rows are allowed and their missing cells stay
        // null. Rows are laid out with a fixed stride of 9, so row 2, column 4 lands in cell 2*9+4
        // = 22.
        for (int r = 0; r < h; r++) w = Math.max(w, pat.get(r).getAsString().length());
        if (w < 1 || w > 9) return null;
        String[] g = new String[81];
        for (int r = 0; r < h; r++) {
            String line = pat.get(r).getAsString();
            for (int c = 0; c < line.length(); c++) {
                char ch = line.charAt(c);
                if (ch == ' ') continue;
                String ing = parseIngredient(key.get(String.valueOf(ch)));
                if (ing == null) return null;
                g[r * 9 + c] = ing;
            }
        }
        JsonElement resEl = o.get("result");
        String res = resultIdOf(resEl);
        if (res == null || !simpleStack(resEl)) return null;
        String comps = (resEl.isJsonObject() && resEl.getAsJsonObject().has("components"))
                ? resEl.getAsJsonObject().get("components").toString() : null;
        // Unlike parseProcessing, which rejects out-of-range counts, mechanical crafting clamps
        // them. A count of 0 becomes 1 and 128 becomes 99.
        int count = Math.max(1, Math.min(99, resultCountOf(resEl)));
        return new Mech(g, w, h, res, comps, count, raw,
                extra.size() == 0 ? null : extra.toString());
    }

    /**
     * Parse a sequenced-assembly recipe: one ingredient, a transitional_item,
     * optional loops, item results with optional chances, optional
     * neoforge:conditions, and a sequence of steps from the supported set
     * (pressing / deploying / filling / cutting). Anything outside this set
     * is rejected.
     */
    private static Seq parseSequenced(JsonObject o) {
        String conditions = null;
        // Any top-level key outside the known set rejects the recipe, so the model never drops
        // data it cannot round-trip. Conditions are carried as raw JSON.
        for (String k : o.keySet()) {
            if (java.util.List.of("type", "ingredient", "loops", "results", "sequence",
                    "transitional_item").contains(k)) continue;
            if (k.equals("neoforge:conditions")) { conditions = o.get(k).toString(); continue; }
            return null;
        }
        String ingredient = parseIngredient(o.get("ingredient"));
        if (ingredient == null) return null;
        String transitional = resultIdOf(o.get("transitional_item"));
        if (transitional == null) return null;
        boolean loopsPresent = o.has("loops");
        // A missing loops value defaults to 1. loopsPresent records whether the key existed, so an
        // omitted value is not confused with an explicit 1.
        int loops = loopsPresent ? o.get("loops").getAsInt() : 1;
        java.util.List<String> resIds = new java.util.ArrayList<>();
        java.util.List<String> resChances = new java.util.ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("results")) {
            if (!el.isJsonObject()) return null;
            JsonObject r = el.getAsJsonObject();
            // Results that carry components or an amount cannot be represented in this model, so
            // they reject the recipe.
            if (!r.has("id") || r.has("components") || r.has("amount")) return null;
            resIds.add(r.get("id").getAsString());
            // An empty string means the result has no chance value.
            resChances.add(r.has("chance") ? r.get("chance").getAsString() : "");
        }
        if (resIds.isEmpty()) return null;
        java.util.List<SeqStep> steps = new java.util.ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("sequence")) {
            if (!el.isJsonObject()) return null;
            JsonObject s = el.getAsJsonObject();
            RType kind = switch (s.has("type") ? s.get("type").getAsString() : "") {
                case "create:pressing" -> RType.PRESSING;
                case "create:deploying" -> RType.DEPLOYING;
                case "create:filling" -> RType.FILLING;
                case "create:cutting" -> RType.CUTTING;
                default -> null;
            };
            if (kind == null) return null;
            JsonArray ings = s.getAsJsonArray("ingredients");
            // The first element of each step's ingredients is never read. Deploying needs a
            // second, held ingredient, filling needs a second fluid object, and every other step
            // needs exactly one element.
            if (ings.size() < 1) return null;
            String held = null, fluid = null, fluidAmt = null;
            boolean keepHeld = s.has("keep_held_item") && s.get("keep_held_item").getAsBoolean();
            if (kind == RType.DEPLOYING) {
                if (ings.size() != 2) return null;
                held = parseIngredient(ings.get(1));
                if (held == null) return null;
            } else if (kind == RType.FILLING) {
                if (ings.size() != 2 || !ings.get(1).isJsonObject()) return null;
                JsonObject f = ings.get(1).getAsJsonObject();
                if (f.has("fluid")) fluid = f.get("fluid").getAsString();
                else if (f.has("tag")) fluid = "#" + f.get("tag").getAsString();
                else return null;
                // A fluid without "amount" throws here, and the caller's catch turns that into a
                // null result for the whole recipe.
                fluidAmt = String.valueOf(f.get("amount").getAsInt());
            } else if (ings.size() != 1) return null;
            steps.add(new SeqStep(kind, held, keepHeld, fluid, fluidAmt));
        }
        // A sequence must have at least one step.
        if (steps.isEmpty()) return null;
        return new Seq(ingredient, transitional, loops, loopsPresent, resIds, resChances,
                steps, conditions);
    }

    /**
     * Sanitize a Create recipe: ingredient slots are parsed ingredients,
     * at most one fluid input {@code {fluid|tag, amount}}, and results are
     * item {@code {id[,count][,chance][,components]}} objects and/or at most
     * one fluid {@code {id, amount}}. Anything outside those shapes is rejected.
     */
    private static Create parseProcessing(JsonObject o, RType rt) {
        String conditions = null;
        boolean keepHeld = false;
        for (String k : o.keySet()) {
            if (java.util.List.of("type", "ingredients", "results",
                    "processing_time", "heat_requirement").contains(k)) continue;
            if (k.equals("neoforge:conditions")) { conditions = o.get(k).toString(); continue; }
            // keep_held_item is only a known key for two-input types. On any other type it falls
            // through to the rejection below.
            if (k.equals("keep_held_item") && rt.twoInput()) { keepHeld = o.get(k).getAsBoolean(); continue; }
            return null;
        }
        // These keys are accepted by the whitelist above but are only valid for types that use
        // them. For example, heat_requirement is accepted only on basin types.
        if (o.has("processing_time") && !rt.procTime()) return null;
        if (o.has("heat_requirement") && !rt.basin()) return null;

        java.util.List<String> items = new java.util.ArrayList<>();
        String fIn = null;
        int fInAmt = 0;
        for (JsonElement el : o.getAsJsonArray("ingredients")) {
            // Inside "ingredients", an object with an "amount" key is taken as the fluid input. At
            // most one is allowed, and only for types with fluidIn(); every other element must
            // reduce to an item token.
            if (el.isJsonObject() && el.getAsJsonObject().has("amount")) {
                if (fIn != null || !rt.fluidIn()) return null;
                JsonObject f = el.getAsJsonObject();
                if (f.has("fluid")) fIn = f.get("fluid").getAsString();
                else if (f.has("tag")) fIn = "#" + f.get("tag").getAsString();
                else return null;
                fInAmt = f.get("amount").getAsInt();
            } else {
                String ing = parseIngredient(el);
                if (ing == null) return null;
                items.add(ing);
            }
        }
        // slot count must fit the model: up to 9 for basins, exactly 2 or 1 otherwise
        if (rt.basin() ? items.size() > 9 : rt.twoInput() ? items.size() != 2 : items.size() != 1) return null;
        // Filling is only representable with a fluid input.
        if (rt == RType.FILLING && fIn == null) return null; // filling needs a fluid input

        String res = null, comps = null;
        int count = 1;
        String fOut = null;
        int fOutAmt = 0;
        boolean anyItem = false;
        java.util.List<String> extras = new java.util.ArrayList<>();
        java.util.List<Integer> extraCounts = new java.util.ArrayList<>();
        java.util.List<String> extraChances = new java.util.ArrayList<>();
        java.util.List<String> extraComps = new java.util.ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("results")) {
            if (!el.isJsonObject()) return null;
            JsonObject r = el.getAsJsonObject();
            if (r.has("amount")) {
                if (fOut != null || !rt.fluidOut() || !r.has("id")) return null;
                fOut = r.get("id").getAsString();
                fOutAmt = r.get("amount").getAsInt();
            } else {
                if (!r.has("id")) return null;
                int c = r.has("count") ? r.get("count").getAsInt() : 1;
                // Out-of-range item counts reject the recipe rather than being clamped.
                if (c < 1 || c > 99) return null; // count must be 1..99
                // The first item result without a chance becomes the main result. Any later
                // result, and any chanced one, is an extra. A chanced result listed first
                // therefore leaves res null while still counting as an item output.
                if (res == null && !r.has("chance")) {
                    res = r.get("id").getAsString();
                    count = c;
                    if (r.has("components")) comps = r.get("components").toString();
                    anyItem = true;
                } else if (rt.procSingle() && extras.size() != MAX_EXTRA) {
                    extras.add(r.get("id").getAsString());
                    extraCounts.add(c);
                    extraChances.add(r.has("chance") ? r.get("chance").getAsString() : "");
                    extraComps.add(r.has("components") ? r.get("components").toString() : null);
                    anyItem = true;
                } else return null;
            }
        }
        // A recipe must yield at least one item, or a fluid on types that allow fluid output.
        if (!anyItem && !(rt.fluidOut() && fOut != null)) return null; // a result is required

        String[] g = new String[9];
        String[] in = new String[3];
        if (rt.basin()) {
            // Basin types put their up to 9 items into the grid. Other types put their 1 or 2
            // items into the input slots.
            for (int i = 0; i < items.size(); i++) g[i] = items.get(i);
        } else {
            for (int i = 0; i < items.size(); i++) in[i] = items.get(i);
        }

        // These arrays always have MAX_EXTRA entries, and unused slots stay null.
        String[] eo = new String[MAX_EXTRA];
        String[] ec = new String[MAX_EXTRA];
        String[] ech = new String[MAX_EXTRA];
        String[] ecm = new String[MAX_EXTRA];
        for (int i = 0; i < extras.size(); i++) {
            eo[i] = extras.get(i); ec[i] = String.valueOf(extraCounts.get(i));
            ech[i] = extraChances.get(i); ecm[i] = extraComps.get(i);
        }
        String fInAmtS = fIn != null ? String.valueOf(fInAmt) : null;
        String fOutAmtS = fOut != null ? String.valueOf(fOutAmt) : null;
        String timeS = o.has("processing_time") ? String.valueOf(o.get("processing_time").getAsInt()) : null;
        // An absent heat requirement is represented as "", not null.
        String heat = o.has("heat_requirement") ? o.get("heat_requirement").getAsString() : "";
        return new Create(rt, g, in, fIn, fInAmtS, fOut, fOutAmtS, res, comps, count,
                eo, ec, ech, ecm, timeS, heat, keepHeld, conditions);
    }

    // ==================================================================
    // Ingredient / result primitives
    // ==================================================================

    /**
     * Reduce one ingredient JSON element to a token: {@code "id"} for
     * {@code {"item":"id"}} (or a bare id string), {@code "#tag"} for
     * {@code {"tag":"id"}}, and the raw JSON for any other object. An array is
     * an "OR" of acceptables and is emitted as a single string joined with
     * {@code |}, or as raw JSON if any element is not plain. Returns null for
     * a missing element, a blank string or an empty array.
     */
    static String parseIngredient(JsonElement el) {
        if (el == null) return null;
        if (el.isJsonPrimitive()) {
            String s = el.getAsString();
            return s.isBlank() ? null : s;
        }
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // The size()==1 test means an item or tag object with any extra key, such as
            // {"item":"a:x","count":2}, does not reduce to an id. It falls through to the raw-JSON
            // branch instead.
            if (o.size() == 1 && o.has("item")) return o.get("item").getAsString();
            if (o.size() == 1 && o.has("tag")) return "#" + o.get("tag").getAsString();
            // any non-plain ingredient — carry its raw JSON
            return el.toString();
        }
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            if (a.size() == 0) return null;
            java.util.List<String> parts = new java.util.ArrayList<>();
            for (JsonElement e : a) {
                String p = parseIngredient(e);
                // If any alternative is missing, blank or itself a raw blob, the whole array is
                // kept as raw JSON rather than joined. A "|" join could not be split back when a
                // part is JSON. For example, [{"item":"a:x"},{"tag":"b:y"}] becomes "a:x|#b:y",
                // but [{"item":"a:x","count":2}] stays as the original array text.
                if (p == null || isOpaque(p)) return el.toString(); // mixed/unknown OR → raw blob
                parts.add(p);
            }
            return String.join("|", parts);
        }
        return null;
    }

    /** True if a parsed slot is a raw-JSON blob (starts with { or [). */
    static boolean isOpaque(String s) {
        // Plain tokens are ids, "#tag" strings or "|"-joined lists of them. None of these start
        // with { or [, so only raw-JSON slots match.
        return s != null && (s.startsWith("{") || s.startsWith("["));
    }

    /** Recipe result id: a bare string, or the {@code id} or {@code item} key of an object. */
    static String resultIdOf(JsonElement el) {
        if (el == null) return null;
        // Any primitive is accepted, so a number or boolean result becomes its string form.
        if (el.isJsonPrimitive()) return el.getAsString();
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            if (o.has("id")) return o.get("id").getAsString();
            if (o.has("item")) return o.get("item").getAsString();
        }
        return null;
    }

    /**
     * A missing count means 1. No range check happens here; callers clamp or reject the value.
     */
    static int resultCountOf(JsonElement el) {
        if (el != null && el.isJsonObject() && el.getAsJsonObject().has("count"))
            return el.getAsJsonObject().get("count").getAsInt();
        return 1;
    }

    /** True if a result element is a plain stack — a bare id, or an object with
     *  only id/count/components keys. */
    static boolean simpleStack(JsonElement el) {
        // A result written with the "item" key is not a plain stack here.
        if (el == null) return false;
        if (el.isJsonPrimitive()) return true;
        if (!el.isJsonObject()) return false;
        for (String k : el.getAsJsonObject().keySet())
            if (!k.equals("id") && !k.equals("count") && !k.equals("components")) return false;
        return true;
    }

    private RecipeDoc() {}
}
