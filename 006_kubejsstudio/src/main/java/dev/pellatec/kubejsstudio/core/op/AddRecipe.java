/*
 * Holds one operation that adds a recipe from a 3x3 grid of ingredient strings, a result item with
 * a count, and a recipe name placed in the workspace namespace. The constructor sets every field;
 * setBackend can change the backend afterwards. validate does not throw. It returns one message
 * for each problem it finds and uses validIngredient for each filled slot.
 */
package dev.pellatec.kubejsstudio.core.op;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Add a recipe by filling a crafting grid. The recipe id is the workspace
 * namespace plus the recipe name. Supports the datapack backend and KubeJS.
 */
public final class AddRecipe implements Operation {

    public enum Kind { SHAPED, SHAPELESS }

    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    private final Kind kind;
    /**
     * Slots are in grid order. Null and whitespace-only strings both count as empty slots, as
     * isBlank decides.
     */
    private final String[] grid; // 9 entries; blank = unused slot
    private final String result;
    private final int count;
    private final String workspace;
    private final String name;
    private final String group;
    private final String category;
    private Backend backend;

    public AddRecipe(Kind kind, String[] grid, String result, int count,
                      String workspace, String name, Backend backend,
                      String group, String category) {
        this.kind = kind;
        // copyOf always yields nine slots: a shorter array is padded with nulls, which count as
        // empty slots, and a longer one is cut to its first nine.
        this.grid = Arrays.copyOf(grid, 9);
        this.result = result;
        this.count = count;
        this.workspace = workspace;
        this.name = name;
        this.group = group;
        this.category = category;
        this.backend = backend;
    }

    public Kind kind() { return kind; }
    public String[] grid() { return grid == null ? new String[9] : Arrays.copyOf(grid, 9); }
    public String result() { return result; }
    public int count() { return count; }
    public String workspace() { return workspace; }
    public String name() { return name; }
    public String group() { return group; }
    public String category() { return category; }

    /**
     * For workspace "mypack" and name "tools/hammer" this gives "mypack:tools/hammer". Neither
     * part is checked here, so only after validate passes are both parts known to be well formed.
     */
    public String recipeId() { return workspace + ":" + name; }

    @Override public Backend backend() { return backend; }
    @Override public void setBackend(Backend backend) { this.backend = backend; }

    @Override public Set<Backend> supportedBackends() {
        return EnumSet.of(Backend.DATAPACK, Backend.KUBEJS);
    }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        if (isBlank(name)) errs.add("Recipe name is not set");
        else if (!PATH.matcher(name).matches()) {
            errs.add("Recipe name must be lowercase id-safe: " + name);
        }
        // Unlike the recipe name, the namespace may not contain '/', because NAMESPACE leaves it
        // out.
        if (isBlank(workspace) || !NAMESPACE.matcher(workspace).matches()) {
            errs.add("Workspace namespace is invalid");
        }

        boolean anyInput = Arrays.stream(grid).anyMatch(s -> !isBlank(s));
        if (!anyInput) {
            errs.add("Add at least one ingredient");
        }
        // Each bad slot adds its own message, so a grid with two bad entries reports two errors.
        for (String slot : grid) {
            if (!isBlank(slot) && !validIngredient(slot)) {
                errs.add("Invalid ingredient: " + slot);
            }
        }

        if (isBlank(result)) errs.add("Result item is not set");
        else if (!ID.matcher(result).matches()) {
            errs.add("Result is not a valid item id: " + result);
        }
        if (count < 1 || count > 99) errs.add("Result count must be 1-99");
        return errs;
    }

    @Override public String summary() {
        // With count 4 and result minecraft:stick, a shaped recipe reads "Add shaped recipe -> 4x
        // minecraft:stick". A count of 1 drops the prefix.
        String r = (count > 1 ? count + "x " : "") + result;
        return "Add " + (kind == Kind.SHAPED ? "shaped" : "shapeless") + " recipe -> " + r;
    }

    // An ingredient is an item id, a #tag, several of these joined by "|",
    // or raw JSON.
    private static boolean validIngredient(String s) {
        // Anything starting with a brace or bracket is treated as JSON and only has to parse. Its
        // content is not checked any further.
        if (s.startsWith("{") || s.startsWith("[")) {
            try {
                JsonParser.parseString(s);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        // For "#c:ingots|minecraft:stick", each alternative loses its leading # and must then
        // match ID. Empty alternatives between pipes are skipped.
        for (String part : s.split("\\|")) {
            if (part.isBlank()) continue;
            String id = part.startsWith("#") ? part.substring(1) : part;
            if (!ID.matcher(id).matches()) return false;
        }
        return true;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
