package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.core.introspect.GameState;

/**
 * Builds {@code Recipe:<id>}, {@code Builder:<type>:<id>} and {@code Class:<fqcn>} types on demand
 * from the live game, falling back to the {@link Harvester} for plain type names.
 */
public final class LazyTypes {

    /** Candidate classes for a live recipe object, tried in order. */
    static final String[] RECIPE_CLASSES = {
        "dev.latvian.mods.kubejs.recipe.KubeRecipe",
        "dev.latvian.mods.kubejs.recipe.RecipeJS"
    };

    /**
     * Resolve a {@code Recipe:<id>}, {@code Builder:<type>:<id>}, {@code Class:<fqcn>} or plain
     * type name, or {@code null} if it can't be built.
     */
    public static SymbolIndex.Type resolve(String typeName, SymbolIndex idx) {
        // The prefixed forms are checked before plain names, so a name with one of these prefixes
        // never reaches the harvester.
        if (typeName.startsWith("Recipe:")) return recipe(typeName, idx);
        if (typeName.startsWith("Builder:")) return builder(typeName, idx);
        // Classes not allowed by ClassIndex resolve to null instead of a static view.
        if (typeName.startsWith("Class:")) {
            // only allowed classes get a static view
            return ClassIndex.allowed(typeName.substring("Class:".length()))
                ? Harvester.staticView(typeName.substring("Class:".length()), idx) : null;
        }
        SymbolIndex.Type t = Harvester.resolve(typeName, idx);
        return t == null ? null : KubeDocs.decorate(t, false);
    }

    /** The real builder class behind {@code Builder:<type>:<id>}. */
    private static SymbolIndex.Type builder(String typeName, SymbolIndex idx) {
        // The search starts after the 8-character "Builder:" prefix.
        // "Builder:item:minecraft:apple" gives namespace "item" and id "minecraft:apple". Without
        // a second colon the result is null.
        int c = typeName.indexOf(':', 8);
        if (c < 0) return null;
        String namespace = typeName.substring("Builder:".length(), c);
        String id = typeName.substring(c + 1);
        // An empty id is passed on as null.
        String cls = GameState.builderClass(namespace, id.isEmpty() ? null : id);
        if (cls == null) return null; // unknown entry: no builder to show
        String simple = cls.substring(cls.lastIndexOf('.') + 1);
        // An existing entry for this simple name is kept, so the type returned is whatever class
        // that name already maps to.
        idx.classNames.putIfAbsent(simple, cls); // first mapping for a simple name wins
        return idx.type(simple); // resolved like any class
    }

    private static SymbolIndex.Type recipe(String typeName, SymbolIndex idx) {
        // The remainder is the schema's "ns:path" id.
        KubeSchemas.Schema s = KubeSchemas.all().get(typeName.substring("Recipe:".length()));
        if (s == null) return null;
        SymbolIndex.Type base = null;
        for (String cls : RECIPE_CLASSES) {
            String simple = cls.substring(cls.lastIndexOf('.') + 1);
            idx.classNames.putIfAbsent(simple, cls);
            base = idx.type(simple);
            if (base != null) break; // otherwise try the next recipe class
        }
        // base may still be null here. The merge then uses only the schema's members.
        return RecipeTypes.merge(typeName, base, s);
    }

    private LazyTypes() {}
}
