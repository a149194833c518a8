package dev.pellatec.kubejsstudio.client.ui.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.TagParser;

/**
 * SNBT checks using the Minecraft tag parser.
 */
public final class Snbt {

    /** The parser's own message, or null when the text will parse. */
    public static String error(String text) {
        try {
            // Blank text is checked as "{}", so it is always valid.
            TagParser.parseCompoundFully(text == null || text.isBlank() ? "{}" : text);
            return null;
        } catch (CommandSyntaxException e) {
            return e.getMessage();
        }
    }

    public static boolean valid(String text) { return error(text) == null; }

    public static boolean isEmpty(String text) {
        if (text == null || text.isBlank()) return true;
        try {
            // Only a compound with no entries counts as empty. "{}" does, "{a:1}" does not.
            return TagParser.parseCompoundFully(text).isEmpty();
        } catch (CommandSyntaxException e) {
            return false; // malformed is not "no data"
        }
    }

    /**
     * If the value is a quoted JSON string, unwrap it to its text; otherwise
     * return it as is.
     */
    public static String textOf(String json) {
        // Blank input gives "{}", matching how error treats it.
        if (json == null || json.isBlank()) return "{}";
        JsonElement el = element(json);
        // Only JSON strings are unwrapped. "\"{a:1}\"" gives {a:1}; numbers and objects come back
        // unchanged.
        if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return el.getAsString();
        }
        return json;
    }

    /** Parse as JSON, or null. */
    private static JsonElement element(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Snbt() {}
}
