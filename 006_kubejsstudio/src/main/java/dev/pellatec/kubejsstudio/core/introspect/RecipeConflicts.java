package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds recipes of the same type with the same inputs, registered under
 * different ids.
 */
public final class RecipeConflicts {

    /**
     * Types where one input yields several outputs. Matching them by input
     * alone reads every stonecutter cut of that input as a duplicate.
     */
    private static final Set<String> MULTI_RESULT_TYPES = Set.of(
            "minecraft:stonecutting");

    /** Two or more recipe ids with the same type and input signature. */
    public record Group(String type, List<String> ids) {
    }

    /**
     * Insertion order is kept, but groups() sorts its output anyway.
     */
    private final Map<String, List<String>> byKey = new LinkedHashMap<>();

    public void add(String id, String type, JsonObject json) {
        // Recipes with no type are never grouped.
        if (type == null || type.isEmpty() || MULTI_RESULT_TYPES.contains(type)) return;
        String signature = RecipeSignature.of(json);
        if (signature == null) return;
        // The key is "type signature". groups() recovers the type by cutting at the first space,
        // so a type must not contain a space.
        byKey.computeIfAbsent(type + " " + signature, k -> new ArrayList<>()).add(id);
    }

    public List<Group> groups() {
        List<Group> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : byKey.entrySet()) {
            // A bucket holding a single id is not a conflict.
            if (entry.getValue().size() < 2) continue;
            List<String> ids = new ArrayList<>(entry.getValue());
            Collections.sort(ids);
            out.add(new Group(entry.getKey().substring(0, entry.getKey().indexOf(' ')), ids));
        }
        // Sorting by type, then by the smallest id, makes the output independent of the order of
        // add() calls.
        out.sort(Comparator.comparing(Group::type).thenComparing(g -> g.ids().get(0)));
        return out;
    }
}
