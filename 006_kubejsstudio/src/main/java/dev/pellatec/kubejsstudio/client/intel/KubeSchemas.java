package dev.pellatec.kubejsstudio.client.intel;

import dev.pellatec.kubejsstudio.core.introspect.GameState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.server.MinecraftServer;

/**
 * The KubeJS recipe-schema registry: which {@code event.add…} types exist, their key fields, the
 * {@link ArgKind} of each arg, and the constructor arities. Harvested at runtime from KubeJS's
 * {@code RecipeSchemaStorage}, preferring the currently loading manager over the server's active one.
 */
public final class KubeSchemas {

    /** One constructor argument / key: name, short type, optionality, the lowercased role, its arg kind, whether it is a list, and its setter names. */
    public record Key(String name, String type, boolean optional, String role, ArgKind kind, boolean list, List<String> setters) {}

    /** A schema function with each argument's shortened generic type signature. */
    public record Function(String name, List<String> args) {}

    /** A namespaced recipe schema: declared keys + every constructor arity (arg order) + its functions. */
    public record Schema(String ns, String path, List<Key> keys, Map<Integer, List<String>> constructors, List<Function> functions) {
        public String id() {
            return ns + ":" + path;
        }

        /** {@code path(name: Type, other?: Type)} — signature line for hover/completion detail (optional keys shown with {@code ?}). */
        public String signature() {
            StringBuilder b = new StringBuilder(path).append('(');
            boolean first = true;
            for (Key k : keys) {
                if (!first) b.append(", ");
                first = false;
                b.append(k.name());
                if (k.optional()) b.append('?');
                b.append(": ").append(k.type());
            }
            return b.append(')').toString();
        }

        /** All constructor argument counts this type accepts. */
        public Set<Integer> argCounts() {
            // Ascending when the map is the TreeMap built by harvest.
            return constructors.keySet();
        }

        /**
         * The {@link Key} the {@code index}-th positional constructor arg of a call carrying {@code total} args binds to.
         * Resolution order: the constructor of exactly {@code total} args, else the smallest-arity constructor with more
         * than {@code index} args, else (no constructors) the declared keys, skipping optional ones once past
         * {@code index}. Null when out of range.
         */
        public Key argKey(int index, int total) {
            // A negative total skips the exact-arity lookup and goes straight to the smallest
            // fitting constructor.
            List<String> names = total >= 0 ? constructors.get(total) : null;
            if (names == null) {
                // Copying into a TreeMap walks arities in ascending order, so the first hit is the
                // smallest constructor with more than index args, whatever map type the record was
                // given.
                for (Map.Entry<Integer, List<String>> e : new TreeMap<>(constructors).entrySet()) {
                    if (e.getValue().size() > index) { names = e.getValue(); break; }
                }
            }
            // Once any constructor matches, its arg list decides. An index past its end, or a name
            // with no declared key, gives null and never falls back to declared keys.
            if (names != null) return index < names.size() ? key(names.get(index)) : null;
            List<Key> declared = new ArrayList<>();
            // Required keys are always kept; an optional key is kept only while fewer than index+1
            // keys are collected. For keys [a, b?, c?, d] and index 1, this gives [a, b, d], so
            // the result is b.
            for (Key k : keys) if (!k.optional() || declared.size() <= index) declared.add(k);
            return index < declared.size() ? declared.get(index) : null;
        }

        private Key key(String name) {
            for (Key k : keys) if (k.name().equals(name)) return k;
            return null;
        }
    }

    /**
     * Starts empty, so all() returns an empty map until a manager is first found.
     */
    static Map<String, Schema> cache = Map.of();
    private static Object lastManager;

    public static Map<String, Schema> all() {
        Object manager = manager();
        if (manager == null) return cache; // pre-load: keep the last-known registry
        // The manager is compared by identity, so only a new manager instance triggers a
        // re-harvest; repeated calls with the same one reuse the cache.
        if (manager != lastManager) {
            cache = harvest(manager);
            lastManager = manager;
        }
        return cache;
    }

    public static List<String> namespaces() {
        Set<String> out = new TreeSet<>();
        for (Schema s : all().values()) out.add(s.ns());
        // TreeSet yields namespaces sorted and without duplicates.
        return new ArrayList<>(out);
    }

    public static List<Schema> inNamespace(String ns) {
        List<Schema> out = new ArrayList<>();
        for (Schema s : all().values()) if (s.ns().equals(ns)) out.add(s);
        out.sort(java.util.Comparator.comparing(Schema::path));
        return out;
    }

    private static Object manager() {
        try {
            Field f = Class.forName("dev.latvian.mods.kubejs.server.ServerScriptManager").getDeclaredField("staticInstance");
            f.setAccessible(true);
            // A non-null static instance wins over the running server's manager.
            Object loading = f.get(null);
            if (loading != null) return loading;
            MinecraftServer server = GameState.server();
            if (server == null) return null;
            Object managers = server.getServerResources().managers();
            return managers.getClass().getMethod("kjs$getServerScriptManager").invoke(managers);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Map<String, Schema> harvest(Object manager) {
        Map<String, Schema> out = new LinkedHashMap<>();
        // If storage or namespaces can't be read, whatever was collected so far is returned,
        // possibly empty.
        try {
            Object storage = manager.getClass().getField("recipeSchemaStorage").get(manager);
            @SuppressWarnings("unchecked")
            Map<String, ?> namespaces = (Map<String, ?>) storage.getClass().getField("namespaces").get(storage);
            for (Map.Entry<String, ?> nsEntry : namespaces.entrySet()) {
                String ns = nsEntry.getKey();
                @SuppressWarnings("unchecked")
                Map<String, ?> byType = (Map<String, ?>) nsEntry.getValue();
                for (Map.Entry<String, ?> tEntry : byType.entrySet()) {
                    // Each type is harvested under its own try, so one malformed type is dropped
                    // without losing the rest of its namespace.
                    try {
                        Object schemaType = tEntry.getValue();
                        Object schema = schemaType.getClass().getField("schema").get(schemaType);
                        if ((Boolean) schema.getClass().getMethod("isHidden").invoke(schema)) continue; // hidden schemas are not user .add types
                        List<Key> keys = new ArrayList<>();
                        for (Object k : (List<?>) schema.getClass().getField("keys").get(schema)) {
                            String name = (String) k.getClass().getField("name").get(k);
                            String role = String.valueOf(k.getClass().getField("role").get(k)).toLowerCase(Locale.ROOT);
                            boolean optional = false;
                            // Without a callable optional(), the key is treated as required.
                            try { optional = (Boolean) k.getClass().getMethod("optional").invoke(k); } catch (Throwable ignored) {}
                            String raw = shortGeneric(String.valueOf(k.getClass().getField("typeInfo").get(k)));
                            List<String> setters = List.of(name);
                            // Setters default to the key's own name when getValidFunctionNames
                            // can't be called.
                            try { setters = (List<String>) k.getClass().getMethod("getValidFunctionNames").invoke(k); } catch (Throwable ignored) {}
                            keys.add(new Key(name, shortType(raw), optional, role, ArgKinds.of(raw, role), ArgKinds.isList(raw), setters));
                        }
                        Map<Integer, List<String>> constructors = new TreeMap<>();
                        // If constructors can't be read, the map stays empty and argKey falls back
                        // to declared keys.
                        try {
                            Map<?, ?> ctors = (Map<?, ?>) schema.getClass().getMethod("constructors").invoke(schema);
                            for (Map.Entry<?, ?> ctorEntry : ctors.entrySet()) {
                                List<String> names = new ArrayList<>();
                                for (Object k : (List<?>) ctorEntry.getValue().getClass().getField("keys").get(ctorEntry.getValue())) {
                                    names.add((String) k.getClass().getField("name").get(k));
                                }
                                constructors.put((Integer) ctorEntry.getKey(), names);
                            }
                        } catch (Throwable ignored) {}

                        // Schema functions with their argument type signatures.
                        List<Function> functions = new ArrayList<>();
                        try {
                            Map<?, ?> fns = (Map<?, ?>) schema.getClass().getField("functions").get(schema);
                            for (Object fn : fns.values()) {
                                String fname = (String) fn.getClass().getMethod("name").invoke(fn);
                                List<String> args = new ArrayList<>();
                                for (Object component : (List<?>) fn.getClass().getMethod("arguments").invoke(fn)) {
                                    args.add(shortGeneric(String.valueOf(component.getClass().getMethod("typeInfo").invoke(component))));
                                }
                                functions.add(new Function(fname, args));
                            }
                        } catch (Throwable ignored) {}

                        // The map key is built the same way as Schema.id().
                        out.put(ns + ":" + tEntry.getKey(), new Schema(ns, (String) tEntry.getKey(), keys, constructors, functions));
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Last segment of a dotted type, generics stripped: {@code dev.latvian.mods.kubejs.recipe.InputItem} → {@code InputItem}. */
    private static String shortType(String raw) {
        if (raw == null || raw.isEmpty()) return "?";
        int lt = raw.indexOf('<');
        String head = lt < 0 ? raw : raw.substring(0, lt);
        int dot = head.lastIndexOf('.');
        // A trailing dot leaves an empty segment, reported as "?". For example, List<InputItem>
        // becomes List.
        String simple = dot < 0 ? head : head.substring(dot + 1);
        return simple.isEmpty() ? "?" : simple;
    }

    /**
     * A generic type signature with every lowercase package prefix removed:
     * {@code List<dev.latvian.mods.kubejs.recipe.InputItem>} → {@code List<InputItem>}. Keeps nested types readable
     * where {@link #shortType} (head + last segment only) would lose them.
     */
    static String shortGeneric(String raw) {
        // Drops every identifier starting lowercase and followed by a dot, so capitalised outer
        // names stay. For example, java.util.Map.Entry<a.b.InputItem> becomes
        // Map.Entry<InputItem>.
        return raw == null ? "?" : raw.replaceAll("\\b[a-z_][\\w$]*\\.", "");
    }

    private KubeSchemas() {}
}
