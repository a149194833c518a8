package dev.pellatec.kubejsstudio.core.loot;

import java.util.List;

/**
 * One constructor argument of a condition, function or entry. The kind tells the UI what control to
 * render. {@link Kind#JSON} is the escape hatch for shapes that are not worth modelling field by
 * field.
 */
public record LootArg(String key, Kind kind, String label, String registry, List<String> options, String hint) {

    /**
     * The UI picks its control from the kind. Only ID and TAG read registry, and only ENUM reads
     * options.
     */
    public enum Kind {
        /** An id in {@link #registry()}. */
        ID,
        /** A tag id in {@link #registry()}. */
        TAG,
        INT,
        FLOAT,
        BOOL,
        STRING,
        /** A number or a number range. */
        NUMBER,
        ENUM,
        /** Raw JSON. */
        JSON,
        /** A comma separated list of numbers, like {@code table_bonus} chances. */
        FLOATS,
        /** A data component map. */
        COMPONENTS
    }

    /**
     * id and tag are the only factories that set a registry. Every other factory passes an empty
     * registry string and an empty options list.
     */
    public static LootArg id(String key, String registry, String label, String hint) {
        return new LootArg(key, Kind.ID, label, registry, List.of(), hint);
    }

    public static LootArg tag(String key, String registry, String label, String hint) {
        return new LootArg(key, Kind.TAG, label, registry, List.of(), hint);
    }

    public static LootArg integer(String key, String label, String hint) {
        return new LootArg(key, Kind.INT, label, "", List.of(), hint);
    }

    public static LootArg decimal(String key, String label, String hint) {
        return new LootArg(key, Kind.FLOAT, label, "", List.of(), hint);
    }

    public static LootArg flag(String key, String label, String hint) {
        return new LootArg(key, Kind.BOOL, label, "", List.of(), hint);
    }

    public static LootArg text(String key, String label, String hint) {
        return new LootArg(key, Kind.STRING, label, "", List.of(), hint);
    }

    public static LootArg number(String key, String label, String hint) {
        return new LootArg(key, Kind.NUMBER, label, "", List.of(), hint);
    }

    /**
     * Options are copied into an immutable list in the given order, and a null option throws
     * NullPointerException. The hint comes before the options, so any extra strings after it
     * become choices.
     */
    public static LootArg choice(String key, String label, String hint, String... options) {
        return new LootArg(key, Kind.ENUM, label, "", List.of(options), hint);
    }

    public static LootArg json(String key, String label, String hint) {
        return new LootArg(key, Kind.JSON, label, "", List.of(), hint);
    }

    public static LootArg components(String key, String label, String hint) {
        return new LootArg(key, Kind.COMPONENTS, label, "", List.of(), hint);
    }

    public static LootArg decimals(String key, String label, String hint) {
        return new LootArg(key, Kind.FLOATS, label, "", List.of(), hint);
    }
}
