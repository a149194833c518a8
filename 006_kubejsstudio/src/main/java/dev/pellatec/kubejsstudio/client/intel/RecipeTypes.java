package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@code Recipe:<id>} type from a recipe schema: its functions and key setters, plus the
 * recipe class's own members, with the self-returning ones retyped to the recipe type.
 */
public final class RecipeTypes {

    public static SymbolIndex.Type merge(String typeName, SymbolIndex.Type recipeClass, KubeSchemas.Schema s) {
        // Insertion order decides precedence: schema functions first, then key setters, then class
        // members. Sorting happens only at the end.
        Map<String, SymbolIndex.Member> out = new LinkedHashMap<>();
        for (KubeSchemas.Function f : s.functions()) { // schema functions: typed positional args
            List<SymbolIndex.Param> params = new ArrayList<>();
            for (int i = 0; i < f.args().size(); i++) params.add(new SymbolIndex.Param("arg" + i, f.args().get(i)));
            // A later function with the same name replaces an earlier one.
            out.put(f.name(), new SymbolIndex.Member(f.name(), SymbolIndex.Kind.METHOD, params, typeName, "", false));
        }
        for (KubeSchemas.Key k : s.keys()) // one setter per builder name, typed by its key
            for (String setter : k.setters())
                out.putIfAbsent(setter, new SymbolIndex.Member(setter, SymbolIndex.Kind.METHOD,
                    List.of(new SymbolIndex.Param(k.name(), k.type())), typeName, "sets " + k.name(), false));
        if (recipeClass != null) // members of the recipe class not already defined above
            for (SymbolIndex.Member m : recipeClass.members()) {
                if (out.containsKey(m.name())) continue;
                // Members returning the recipe class are retyped to typeName, so chained calls
                // keep offering the schema setters.
                boolean self = m.returnType().equals(recipeClass.name());
                out.put(m.name(), self // keep the chain self-referential for further chaining
                    ? new SymbolIndex.Member(m.name(), m.kind(), m.params(), typeName, m.doc(), m.varargs(), m.deprecated())
                    : m);
            }
        List<SymbolIndex.Member> members = new ArrayList<>(out.values());
        members.sort(Comparator.comparing(SymbolIndex.Member::name));
        return new SymbolIndex.Type(typeName, "recipe " + s.id(), members,
            recipeClass == null ? null : recipeClass.className());
    }

    private RecipeTypes() {}
}
