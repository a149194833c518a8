package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Recipes tab's filter: every term matches (AND), and a term is an exact
 * value or a regex. The compiled form answers which recipes match and whether
 * the filter maps onto an {@code event.remove({ ... })} filter.
 */
public final class RecipeFilter {
    public enum Field {
        MOD("mod"), TYPE("type"), OUTPUT("output"), ID("id");

        public final String key;

        Field(String key) {
            this.key = key;
        }
    }

    /**
     * One AND-ed term.
     *
     * @param field what the term reads
     * @param value the text, or the pattern when {@code regex} is set
     * @param regex whether {@code value} is a regex (unanchored)
     */
    public record Term(Field field, String value, boolean regex) {}

    /** The recipe fields a filter reads. */
    public record Target(String id, String type, String mod, String output) {}

    private final List<Term> terms;
    /**
     * This list is parallel to terms. It is null at each exact term's index and holds the compiled
     * regex at each regex term's index.
     */
    private final List<Pattern> patterns;
    private final String error;

    private RecipeFilter(List<Term> terms, List<Pattern> patterns, String error) {
        this.terms = terms;
        this.patterns = patterns;
        this.error = error;
    }

    /** Compiles terms, dropping blank ones, trimming values and reporting the first bad regex. */
    public static RecipeFilter of(List<Term> terms) {
        List<Term> kept = new ArrayList<>();
        for (Term t : terms) {
            if (t.value() != null && !t.value().isBlank()) {
                // The trimmed value is kept, so exact terms compare against the trimmed text.
                kept.add(new Term(t.field(), t.value().trim(), t.regex()));
            }
        }
        List<Pattern> patterns = new ArrayList<>();
        for (Term t : kept) {
            if (!t.regex()) {
                patterns.add(null);
                continue;
            }
            try {
                patterns.add(Pattern.compile(t.value()));
            } catch (PatternSyntaxException e) {
                // Compiling stops at the first bad regex. The filter keeps its terms but gets an
                // empty pattern list.
                return new RecipeFilter(kept, List.of(),
                        "Bad " + t.field().key + " regex: " + e.getDescription());
            }
        }
        return new RecipeFilter(kept, patterns, null);
    }

    public List<Term> terms() {
        return terms;
    }

    public String error() {
        return error;
    }

    public boolean isEmpty() {
        return terms.isEmpty();
    }

    /** Whether {@code target} passes every term. A broken or empty filter passes nothing. */
    public boolean matches(Target target) {
        // The error check must come before patterns.get. Otherwise a filter with a bad regex would
        // index its empty pattern list.
        if (error != null || terms.isEmpty()) return false;
        for (int i = 0; i < terms.size(); i++) {
            Term t = terms.get(i);
            String value = valueOf(target, t.field());
            Pattern p = patterns.get(i);
            // Exact terms are case-sensitive equals. Regex terms use find, so "ore" matches
            // "iron_ore_block". The target's fields must be non-null.
            if (p == null ? !value.equals(t.value()) : !p.matcher(value).find()) return false;
        }
        return true;
    }

    public List<String> match(List<Target> targets) {
        List<String> ids = new ArrayList<>();
        for (Target t : targets) if (matches(t)) ids.add(t.id());
        return ids;
    }

    /** The breadcrumb line: {@code mod = example, type ~ crafting}. */
    public String label() {
        return label(terms);
    }

    public static String label(List<Term> terms) {
        StringBuilder b = new StringBuilder();
        for (Term t : terms) {
            if (b.length() > 0) b.append(", ");
            b.append(t.field().key).append(t.regex() ? " ~ " : " = ").append(t.value());
        }
        return b.toString();
    }

    /** True when the filter maps onto {@code event.remove({ ... })} keys: non-empty and all exact. */
    public static boolean mapsToKubeFilter(List<Term> terms) {
        // An empty term list never maps to a KubeJS filter.
        if (terms.isEmpty()) return false;
        for (Term t : terms) {
            if (t.regex()) return false;
        }
        return true;
    }

    /**
     * The removal op's KubeJS rendering: the filter itself when it maps, one
     * remove per matched id otherwise.
     */
    public static String removeStatement(List<Term> terms, List<String> ids) {
        // When the terms map, the ids are ignored and one filter statement covers all of them.
        if (mapsToKubeFilter(terms)) {
            StringBuilder b = new StringBuilder("event.remove({ ");
            for (int i = 0; i < terms.size(); i++) {
                if (i > 0) b.append(", ");
                b.append(terms.get(i).field().key).append(": '").append(esc(terms.get(i).value())).append("'");
            }
            return b.append(" })").toString();
        }
        // When nothing maps and no ids are given, this returns an empty string.
        StringBuilder b = new StringBuilder();
        for (String id : ids) {
            if (b.length() > 0) b.append("\n");
            b.append("event.remove({ id: '").append(esc(id)).append("' })");
        }
        return b.toString();
    }

    private static String valueOf(Target target, Field field) {
        return switch (field) {
            case MOD -> target.mod();
            case TYPE -> target.type();
            case OUTPUT -> target.output();
            case ID -> target.id();
        };
    }

    private static String esc(String s) {
        // Backslashes are escaped first, so the backslash added before each quote is not doubled.
        // For example, it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }
}
