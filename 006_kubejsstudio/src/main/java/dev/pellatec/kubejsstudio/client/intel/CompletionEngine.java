/*
 * Builds the completion list for a parsed query. suggest sends member queries to rankMembers and
 * global queries to rankGlobals, and returns an empty list for NONE. Each builder collects a pool
 * of Suggestions in a set order and hands it to rank, which filters by the typed prefix. Member
 * lists collapse overloads into one row and put deprecated rows last. The pseudo-type names
 * "RecipeNamespaces" and "RecipeNs:<ns>" list recipe namespaces and their schemas, and scaffold,
 * schemaArgs and placeholder fill the args call snippet.
 */
package dev.pellatec.kubejsstudio.client.intel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Context-aware completions. Detail shows the full signature; {@code doc} powers the hover card;
 * {@code args} is an inserted call scaffold.
 */
public final class CompletionEngine {

    public record Suggestion(String insert, String detail, String doc, String args) {
        /**
         * Globals, handler params, locals, keywords and namespaces use this form, so their args is
         * empty and no call scaffold is offered.
         */
        public Suggestion(String insert, String detail, String doc) {
            this(insert, detail, doc, "");
        }
    }

    /**
     * Only the GLOBALS branch reads text and caret, to find handler parameters and declared locals
     * around the caret.
     */
    public static List<Suggestion> suggest(Query q, SymbolIndex index, String text, int caret) {
        return switch (q.kind()) {
            case MEMBERS -> rankMembers(q.typeName(), q.prefix(), index);
            case GLOBALS -> rankGlobals(q.prefix(), index, text, caret);
            case NONE -> List.of();
        };
    }

    private static final List<String> JS_KW = List.of(
            "const", "let", "function", "return", "if", "else", "for", "while", "true", "false", "null");

    /** Globals + in-scope locals (incl. handler params) + keywords. */
    private static List<Suggestion> rankGlobals(String prefix, SymbolIndex index, String text, int caret) {
        // Pool order decides display order, because rank keeps insertion order within each match
        // group: globals, then handler params, then locals, then keywords.
        List<Suggestion> pool = new ArrayList<>();
        index.globals.keySet().forEach(g -> {
            // A global mapped to a null type still appears, with detail "global" and an empty doc.
            String type = index.globals.get(g);
            SymbolIndex.Type t = type == null ? null : index.type(type);
            String doc = t == null || t.doc() == null ? "" : t.doc();
            pool.add(new Suggestion(g, type == null ? "global" : type, doc));
        });
        java.util.Map<String, String> params = ScriptContext.handlerParams(text, caret, index);
        params.forEach((n, type) -> {
            // A handler param that shares a global's name is skipped, so the global's row and type
            // win.
            if (index.globals.containsKey(n)) return;
            SymbolIndex.Type t = index.type(type);
            pool.add(new Suggestion(n, type, t == null || t.doc() == null ? "" : t.doc()));
        });
        // A declared name equal to the whole prefix is left out, as are names already added as
        // globals or params.
        for (String n : Diagnostics.declaredNames(text))
            if (!n.equals(prefix) && !index.globals.containsKey(n) && !params.containsKey(n))
                pool.add(new Suggestion(n, "local", ""));
        JS_KW.forEach(k -> pool.add(new Suggestion(k, "keyword", "")));
        return rank(pool, prefix);
    }

    private static List<Suggestion> rankMembers(String typeName, String prefix, SymbolIndex index) {
        if (typeName == null) return List.of();

        // event.recipes. -> the addon namespaces; event.recipes.<ns>. -> that addon's real types.
        if (typeName.equals("RecipeNamespaces")) {
            List<Suggestion> pool = new ArrayList<>();
            // The detail shows how many recipe types the namespace holds, for example "12 recipe
            // types".
            for (String ns : KubeSchemas.namespaces())
                pool.add(new Suggestion(ns, KubeSchemas.inNamespace(ns).size() + " recipe types",
                        "event.recipes." + ns + ".<type>(...)"));
            return rank(pool, prefix);
        }
        if (typeName.startsWith("RecipeNs:")) {
            String ns = typeName.substring("RecipeNs:".length());
            List<Suggestion> pool = new ArrayList<>();
            for (KubeSchemas.Schema s : KubeSchemas.inNamespace(ns)) {
                String doc = KubeDocs.recipeDoc(s.id());
                // The schema path is the inserted text, and schemaArgs supplies its call scaffold.
                pool.add(new Suggestion(s.path(), s.signature(), doc == null ? "" : doc, schemaArgs(s)));
            }
            return rank(pool, prefix);
        }

        SymbolIndex.Type t = index.type(typeName);
        if (t == null) return List.of();
        // reduce overloads to one row: best-scoring overload, show "(+N)"; deprecated sort last
        java.util.Map<String, SymbolIndex.Member> best = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> overloads = new java.util.HashMap<>();
        for (SymbolIndex.Member m : t.members()) {
            overloads.merge(m.name(), 1, Integer::sum);
            SymbolIndex.Member prev = best.get(m.name());
            // The comparison is strictly greater, so on a tied score the earlier overload is kept.
            if (prev == null || score(m) > score(prev)) best.put(m.name(), m);
        }
        List<Suggestion> pool = new ArrayList<>();
        List<Suggestion> deprecated = new ArrayList<>();
        for (SymbolIndex.Member m : best.values()) {
            String detail = m.signature();
            int n = overloads.get(m.name());
            // Three overloads named "add" give the detail suffix "  (+2)".
            if (n > 1) detail = detail + "  (+" + (n - 1) + ")";
            if (m.deprecated()) {
                detail = detail + " (deprecated)";
                deprecated.add(new Suggestion(m.name(), detail, m.doc() == null ? "" : m.doc(), scaffold(m)));
            } else {
                pool.add(new Suggestion(m.name(), detail, m.doc() == null ? "" : m.doc(), scaffold(m)));
            }
        }
        // Deprecated rows go after all others here, and because rank is order-preserving they stay
        // below non-deprecated rows within both the prefix and substring groups.
        pool.addAll(deprecated);
        return rank(pool, prefix);
    }

    /** Placeholder call args from a schema's required keys, e.g. {@code ('', 0)}. */
    private static String schemaArgs(KubeSchemas.Schema s) {
        StringBuilder b = new StringBuilder("(");
        for (KubeSchemas.Key k : s.keys()) {
            // Stops at the first optional key, so no key after it is included even if required;
            // keys of String, int, then optional give "('', 0)".
            if (k.optional()) break;
            if (b.length() > 1) b.append(", ");
            b.append(placeholder(k.type()));
        }
        return b.append(')').toString();
    }

    /** Snippet with one typed placeholder per REQUIRED argument, so the user edits values in place. */
    public static String scaffold(SymbolIndex.Member m) {
        if (m.kind() != SymbolIndex.Kind.METHOD) return "";
        StringBuilder b = new StringBuilder("(");
        for (SymbolIndex.Param p : m.params()) {
            // The first parameter whose name ends in "?" ends the scaffold, as with schema keys.
            if (p.name().endsWith("?")) break; // skip optional tail
            if (b.length() > 1) b.append(", ");
            b.append(placeholder(p.type()));
        }
        return b.append(')').toString();
    }

    /** A literal snippet matching a Java/inferred type. */
    public static String placeholder(String t) {
        // The array test comes first, so "int[]" yields "[]", not "0".
        if (t.endsWith("[]") || t.equals("List") || t.equals("Collection")) return "[]";
        if (t.startsWith("{") || t.equals("Map") || t.equals("JsonObject")
                || t.equals("JsonElement") || t.equals("CompoundTag") || t.equals("RecipeFilter")) return "{}";
        if (t.equals("int") || t.equals("long") || t.equals("float") || t.equals("double")
                || t.equals("short") || t.equals("byte") || t.equals("Integer") || t.equals("Long")
                || t.equals("Float") || t.equals("Double") || t.equals("Number")) return "0";
        if (t.equals("boolean") || t.equals("Boolean")) return "false";
        // Any type string containing "=>" is treated as a function type.
        if (t.contains("=>") || t.equals("Consumer") || t.equals("BiConsumer")
                || t.equals("Function") || t.equals("Predicate")) return "e => {}";
        return "''";   // strings, enums & unknown token types - quoted so it parses
    }

    /** Preference among overloads: non-deprecated, then documented, then more params. */
    private static int score(SymbolIndex.Member m) {
        // Weights make deprecation outrank documentation, which outranks parameter count: an
        // undocumented 2-param overload scores 1004, a documented 1-param one scores 1102.
        int s = m.params().size() * 2;
        if (m.doc() != null && !m.doc().isEmpty()) s += 100;
        if (!m.deprecated()) s += 1000;
        return s;
    }

    /** Prefix matches first, then substring matches (non-empty prefix only); capped at 60. */
    private static List<Suggestion> rank(List<Suggestion> pool, String prefix) {
        // With an empty prefix every insert starts with "", so the whole pool lands in starts and
        // no substring matching happens.
        String p = prefix.toLowerCase(Locale.ROOT);
        List<Suggestion> starts = new ArrayList<>();
        List<Suggestion> contains = new ArrayList<>();
        for (Suggestion s : pool) {
            String low = s.insert().toLowerCase(Locale.ROOT);
            if (low.startsWith(p)) starts.add(s);
            else if (!p.isEmpty() && low.contains(p)) contains.add(s);
        }
        starts.addAll(contains);
        // Past 60 matches a subList view of the first 60 is returned.
        return starts.size() > 60 ? starts.subList(0, 60) : starts;
    }
}
