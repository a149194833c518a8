package dev.pellatec.kubejsstudio.client.intel;

import java.util.Locale;
import java.util.Set;

/**
 * Classifies a CTS type string (+ an optional role, for the lone {@code Object} ambiguity) into an
 * {@link ArgKind}. Ingredient-ish and stack-ish types are told apart by type name.
 */
public final class ArgKinds {

    private static final Set<String> NUMBERS = Set.of("int", "long", "float", "double", "short", "byte",
            "integer", "number");
    private static final Set<String> ITEM_IN = Set.of("ingredient", "sizedingredient", "inputitem",
            "itempredicate", "replacementmatch", "replacementmatchinfo", "ingredientjs", "input_item");
    private static final Set<String> ITEM_OUT = Set.of("itemstack", "outputitem", "itemstackprovider",
            "output_item");
    private static final Set<String> FLUID_IN = Set.of("fluidingredient", "sizedfluidingredient",
            "inputfluid", "fluidstackjs", "input_fluid");
    private static final Set<String> FLUID_OUT = Set.of("fluidstack", "outputfluid", "output_fluid");

    /**
     * @param type  CTS type string ({@code "ItemStack"}, {@code "InputItem|ItemStack"}, …)
     * @param role  the field/param name ({@code "input"}, {@code "output"}) — used ONLY to resolve
     *              the {@code Object} ambiguity; may be blank
     */
    public static ArgKind of(String type, String role) {
        if (type == null) {
            return ArgKind.OTHER;
        }
        // Unwrapping comes first, so "ItemStack[]" classifies as ITEM_OUT and the union test below
        // also catches a union inside a list, such as "List<InputItem|ItemStack>".
        String t = element(type);       // unwrap List<X>/X[] to the element type
        if (t.indexOf('|') >= 0) {
            return ArgKind.OTHER;        // a union like InputItem|ItemStack — no single concrete slot
        }
        // Locale.ROOT keeps lowercasing independent of the default locale; under a Turkish locale
        // "ItemStack" would lowercase with a dotless i and match no set.
        String low = t.toLowerCase(java.util.Locale.ROOT);
        String r = role == null ? "" : role.toLowerCase(java.util.Locale.ROOT);
        // Every set and equals test is an exact match on the lowercased name, so if a name were in
        // two sets, the one checked first would win.
        if (FLUID_IN.contains(low)) return ArgKind.FLUID_IN;
        if (FLUID_OUT.contains(low)) return ArgKind.FLUID_OUT;
        if (ITEM_IN.contains(low)) return ArgKind.ITEM_IN;
        if (ITEM_OUT.contains(low)) return ArgKind.ITEM_OUT;
        // This is a prefix test, so "BlockState", "BlockPos" and plain "Block" all land here.
        if (low.startsWith("block")) return ArgKind.BLOCK;
        if (low.equals("resourcelocation") || low.equals("kuberesourcelocation") || low.equals("id")) {
            return ArgKind.ID;
        }
        if (low.equals("character") || low.equals("char")) {
            return ArgKind.PATTERN;
        }
        if (NUMBERS.contains(low)) return ArgKind.NUMBER;
        if (low.equals("boolean")) return ArgKind.BOOL;
        if (low.equals("string")) return ArgKind.STRING;
        if (low.equals("object")) {
            // Object says nothing about the slot, so break the tie by the field's role.
            return r.equals("input") ? ArgKind.ITEM_IN : r.equals("output") ? ArgKind.ITEM_OUT : ArgKind.OTHER;
        }
        return ArgKind.OTHER;            // structured objects, lambdas, unknown types
    }

    /** True when the string is a list/array wrapper (the renderer drills into {@link #element}). */
    public static boolean isList(String type) {
        if (type == null) {
            return false;
        }
        return type.endsWith("[]") || type.startsWith("List<") || type.startsWith("Collection<")
                || type.startsWith("TinyMap<");
    }

    /** The element type of a list/array wrapper (the value type of a map), or the type itself for a scalar. */
    public static String element(String type) {
        // The type must be non-null, since of() is the only caller that checks. Only one array
        // level is stripped: "int[][]" becomes "int[]".
        if (type.endsWith("[]")) {
            return type.substring(0, type.length() - 2);
        }
        int lt = type.indexOf('<');
        // This returns the value type of a map: "Map<String, Fluid>" gives "Fluid", and
        // "TinyMap<K, V>" gives "V". When '<' is within the first three characters, the negative
        // offset makes startsWith false.
        if (lt > 0 && type.endsWith(">") && type.startsWith("Map", lt - 3)) {
            int comma = type.indexOf(',', lt);
            return comma < 0 ? type : type.substring(comma + 1, type.length() - 1).trim();
        }
        if (!type.startsWith("List<") && !type.startsWith("Collection<")) {
            return type;
        }
        // Only one level is unwrapped: "List<List<X>>" gives "List<X>".
        return type.substring(type.indexOf('<') + 1, type.length() - 1).trim();
    }

    /**
     * Kind for a positional handler parameter. For {@code replaceInput}/{@code replaceOutput}, every
     * parameter after the first is classified with the role "input" or "output" respectively.
     */
    public static ArgKind forParam(String method, int index, String type) {
        // Parameter 0 gets no role, so an Object there is OTHER. Later parameters resolve Object
        // to ITEM_IN or ITEM_OUT.
        if (index >= 1 && ("replaceInput".equals(method) || "replaceOutput".equals(method))) {
            return ArgKinds.of(type, method.equals("replaceInput") ? "input" : "output");
        }
        return ArgKinds.of(type, "");
    }

    private ArgKinds() {
    }
}
