package dev.pellatec.kubejsstudio.client.intel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Symbol index of types, globals and events, serialisable to and from JSON.
 */
public final class SymbolIndex {

    private static final Gson GSON = new GsonBuilder().create();

    public enum Kind { METHOD, FIELD, GETTER }

    public record Param(String name, String type) {
    }

    /**
     * A member signature. When {@code varargs} is set the last param is the vararg element type.
     * {@code varargs} and {@code deprecated} default to false.
     */
    public record Member(String name, Kind kind, List<Param> params, String returnType, String doc,
                         boolean varargs, boolean deprecated) {

        public Member(String name, Kind kind, List<Param> params, String returnType,
                     String doc, boolean varargs) {
            // Without the flag, deprecated is false.
            this(name, kind, params, returnType, doc, varargs, false);
        }

        public Member(String name, Kind kind, List<Param> params, String returnType, String doc) {
            // Without the flags, neither varargs nor deprecated is set.
            this(name, kind, params, returnType, doc, false, false);
        }

        public Member withDoc(String d) {
            return new Member(name, kind, params, returnType, d, varargs, deprecated);
        }

        /* One-line signature, e.g. {@code print(value: any): void}. */
        public String signature() {
            // FIELD and GETTER render as "name: type" and ignore params.
            if (kind != Kind.METHOD) {
                return name + ": " + returnType;
            }
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                Param p = params.get(i);
                sb.append(p.name()).append(": ").append(p.type());
                // Only the last param gets "...", e.g. log(args: any...): void.
                if (varargs && i == params.size() - 1) {
                    sb.append("...");
                }
            }
            return sb.append("): ").append(returnType).toString();
        }
    }

    public record Type(String name, String doc, List<Member> members, String className) {
        /**
         * className is null when it is not given.
         */
        public Type(String name, String doc, List<Member> members) { this(name, doc, members, null); }
    }

    /**
     * Mutable because type() caches resolver results into it.
     */
    public Map<String, Type> types = new HashMap<>();
    /**
     * These three defaults are immutable Map.of() maps, so replace them with a new map instead of
     * calling put.
     */
    public Map<String, String> globals = Map.of();
    public Map<String, String> events = Map.of();
    public Map<String, String> eventMeta = Map.of();
    public Map<String, String> classNames = new HashMap<>();
    public String kubejsBuild = "";
    public boolean bindingsComplete;

    /* Optional lookup for types missing from {@code types}. Transient = ignored by Gson. */
    public transient Function<String, Type> resolver;

    /** Resolves a type by name, asking the resolver and caching its result if not yet known. */
    public Type type(String name) {
        if (name == null) return null;
        Type t = types.get(name);
        // Only non-null results are cached, so a name the resolver cannot answer is asked again on
        // every call.
        if (t == null && resolver != null) {
            t = resolver.apply(name);
            if (t != null) types.put(name, t);
        }
        return t;
    }

    /** Group namespaces derived from event ids, e.g. {@code recipes} for {@code recipes.minecraft.crafting_table}. */
    public Set<String> groupNames() {
        Set<String> out = new HashSet<>();
        for (String k : events.keySet()) {
            int dot = k.indexOf('.');
            // dot > 0 skips ids with no dot and ids that start with one, so ".x" adds nothing.
            if (dot > 0) {
                out.add(k.substring(0, dot));
            }
        }
        return out;
    }

    /** Type names referenced by events and globals. */
    public Set<String> checkableTypes() {
        // A set, so a type used by several events or globals appears once.
        Set<String> out = new HashSet<>(events.values());
        out.addAll(globals.values());
        return out;
    }

    /**
     * Looks only at globals and events, so an index holding only types still counts as empty.
     */
    public boolean isEmpty() {
        return globals.isEmpty() && events.isEmpty();
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static SymbolIndex fromJson(String json) {
        SymbolIndex idx = GSON.fromJson(json, SymbolIndex.class);
        // Gson yields null for empty input or a literal null.
        if (idx == null) return empty();
        // Gson runs the no-arg constructor, so a missing key keeps its initialiser and only an
        // explicit null lands here. These two maps are written to later, so they must not stay
        // null.
        if (idx.types == null) idx.types = new HashMap<>();
        if (idx.classNames == null) idx.classNames = new HashMap<>();
        return idx;
    }

    public static SymbolIndex empty() {
        return new SymbolIndex();
    }
}
