package dev.pellatec.kubejsstudio.core.loot;

import java.util.List;

/** Catalog entry for one loot component. */
public record LootSpec(String type, String label, String group, String doc, List<LootArg> args) {
    /**
     * Pass the bare path only. Given "minecraft:x", this would build "minecraft:minecraft:x",
     * which find never matches. A null arg makes List.of throw.
     */
    public static LootSpec of(String type, String label, String group, String doc, LootArg... args) {
        return new LootSpec("minecraft:" + type, label, group, doc, List.of(args));
    }

    /** Looks a type up by id, an id without namespace defaults to minecraft. */
    public static LootSpec find(List<LootSpec> specs, String type) {
        if (type == null) {
            return null;
        }

        // "random_chance" becomes "minecraft:random_chance", while an id that has a colon is
        // compared exactly as written. The match is exact and case-sensitive, and the first match
        // wins.
        String full = type.indexOf(':') < 0 ? "minecraft:" + type : type;
        for (LootSpec s : specs) {
            if (s.type.equals(full)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the first arg with this key, or null when no arg has it.
     */
    public LootArg arg(String key) {
        for (LootArg a : args) {
            if (a.key().equals(key)) {
                return a;
            }
        }
        return null;
    }
}
