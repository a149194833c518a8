package dev.pellatec.kubejsstudio.core.introspect;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A snapshot of raw recipe and loot table JSON, keyed by id.
 *
 * <p>Vanilla and KubeJS recipes are kept separately; a KubeJS entry takes
 * precedence over a vanilla one with the same id.
 */
public final class RawDataStore {

    /** Vanilla recipes keyed by id. */
    private static Map<Identifier, JsonElement> vanillaRecipes = Map.of();
    /** KubeJS recipes keyed by id; {@link JsonNull} marks a removed recipe. */
    private static Map<Identifier, JsonElement> kubeRecipes = Map.of();
    /** Loot tables keyed by id. */
    private static Map<Identifier, JsonElement> lootTables = Map.of();

    /**
     * Each replace installs a new immutable deep copy in one assignment. Readers holding the same
     * lock see either the old map or the new one, never a half-filled one.
     */
    public static synchronized void replaceVanillaRecipes(Map<Identifier, JsonElement> recipes) {
        vanillaRecipes = copy(recipes);
    }

    public static synchronized void replaceKubeRecipes(Map<Identifier, JsonElement> recipes) {
        kubeRecipes = copy(recipes);
    }

    public static synchronized void replaceLootTables(Map<Identifier, JsonElement> tables) {
        lootTables = copy(tables);
    }

    /**
     * A copy of the saved definition of a recipe, or null. A KubeJS entry is
     * authoritative for its id over a vanilla recipe, and a removed one
     * yields null.
     */
    public static synchronized JsonElement recipe(Identifier id) {
        // containsKey rather than a null check: a removal sentinel must hide the vanilla recipe
        // instead of falling through to it.
        if (kubeRecipes.containsKey(id)) {
            JsonElement json = kubeRecipes.get(id);
            // Gson's JsonNull.deepCopy returns INSTANCE, so the identity test still finds the
            // sentinel after copy().
            return json == JsonNull.INSTANCE ? null : json.deepCopy();
        }
        JsonElement json = vanillaRecipes.get(id);
        // Every read returns a fresh deep copy, so callers may modify the result without touching
        // the store.
        return json == null ? null : json.deepCopy();
    }

    public static synchronized JsonElement lootTable(Identifier id) {
        JsonElement json = lootTables.get(id);
        return json == null ? null : json.deepCopy();
    }

    public static synchronized void clear() {
        vanillaRecipes = Map.of();
        kubeRecipes = Map.of();
        lootTables = Map.of();
    }

    private static Map<Identifier, JsonElement> copy(Map<Identifier, JsonElement> source) {
        // Deep copies, so later changes to the source trees do not reach the store.
        Map<Identifier, JsonElement> copy = new HashMap<>(source.size());
        // A null value in the source throws NullPointerException here. Removals must be passed as
        // JsonNull.INSTANCE.
        source.forEach((id, json) -> copy.put(id, json.deepCopy()));
        return Map.copyOf(copy);
    }

    private RawDataStore() {
    }
}
