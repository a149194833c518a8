/*
 * Removes all recipes a filter matched as one operation, which only the KubeJS backend can carry
 * out. The filter terms and the matched recipe ids are copied into unmodifiable lists at
 * construction. validate checks the terms through RecipeFilter, and targetId builds an identifier
 * from the filter label.
 */
package dev.pellatec.kubejsstudio.core.op;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Removes every recipe matching a filter as a single operation.
 */
public final class BulkRemoveRecipes implements Operation {

    /**
     * Caps the readable part of targetId. The hash suffix keeps ids apart when long labels share
     * the same first characters.
     */
    private static final int SLUG_MAX = 48;

    private final List<RecipeFilter.Term> terms;
    private final List<String> ids;

    public BulkRemoveRecipes(List<RecipeFilter.Term> terms, List<String> ids) {
        this.terms = List.copyOf(terms);
        this.ids = List.copyOf(ids);
    }

    public List<RecipeFilter.Term> terms() { return terms; }
    public List<String> ids() { return ids; }

    /** bulk/<slug>_<hash>: a readable slug of the filter label plus the label's hash. */
    public String targetId() {
        String label = RecipeFilter.label(terms);
        StringBuilder slug = new StringBuilder();
        // Lowercase letters, digits, '.' and '-' are kept. Each run of other characters becomes
        // one '_', and none is placed at the start, so the label "mod = create" becomes
        // "mod_create".
        for (int i = 0; i < label.length() && slug.length() < SLUG_MAX; i++) {
            char c = Character.toLowerCase(label.charAt(i));
            boolean plain = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-';
            if (plain) slug.append(c);
            else if (slug.length() > 0 && slug.charAt(slug.length() - 1) != '_') {
                slug.append('_');
            }
        }
        // toHexString writes a negative hash in its two's-complement form, so the suffix never
        // contains a minus sign.
        return "kubejsstudio:bulk/" + slug + "_" + Integer.toHexString(label.hashCode());
    }

    @Override public Backend backend() { return Backend.KUBEJS; }
    /**
     * Does nothing, since backend() always reports KUBEJS.
     */
    @Override public void setBackend(Backend backend) {}
    @Override public Set<Backend> supportedBackends() { return EnumSet.of(Backend.KUBEJS); }

    @Override public List<String> validate() {
        List<String> errs = new ArrayList<>();
        RecipeFilter filter = RecipeFilter.of(terms);
        // The checks stop at the first one that fails, so at most one message is returned.
        if (filter.error() != null) errs.add(filter.error());
        else if (filter.isEmpty()) errs.add("Set at least one filter");
        else if (ids.isEmpty()) errs.add("Filter matched no recipes");
        return errs;
    }

    @Override public String summary() {
        return "Remove " + ids.size() + " recipe(s) where " + RecipeFilter.label(terms);
    }
}
