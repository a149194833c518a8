// Stand-in for NeoForge's load conditions on data files: a file whose "neoforge:conditions" fail is skipped.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Conditions {
    public static final String KEY = "neoforge:conditions";

    private Conditions() {
    }

    /** True when the file has no conditions or all of them hold ({@code neoforge:true/false/not/and/or}; others hold). */
    public static boolean test(JsonElement json) {
        if (!(json instanceof JsonObject obj) || !(obj.get(KEY) instanceof JsonArray list)) {
            return true;
        }
        for (JsonElement c : list) {
            if (!testOne(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean testOne(JsonElement condition) {
        if (!(condition instanceof JsonObject obj) || !obj.has("type")) {
            return true;
        }
        return switch (obj.get("type").getAsString()) {
            case "neoforge:false" -> false;
            case "neoforge:not" -> !testOne(obj.get("value"));
            case "neoforge:and" -> {
                for (JsonElement c : obj.getAsJsonArray("values")) {
                    if (!testOne(c)) {
                        yield false;
                    }
                }
                yield true;
            }
            case "neoforge:or" -> {
                for (JsonElement c : obj.getAsJsonArray("values")) {
                    if (testOne(c)) {
                        yield true;
                    }
                }
                yield false;
            }
            // Other types, such as NeoForge's neoforge:mod_loaded, count as holding here, whereas
            // NeoForge evaluates them.
            default -> true;
        };
    }
}
