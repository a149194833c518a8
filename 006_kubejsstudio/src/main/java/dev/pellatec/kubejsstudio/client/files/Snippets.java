package dev.pellatec.kubejsstudio.client.files;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's code snippets, kept in {@code config/kubejsstudio/snippets.json}: a JSON array of
 * {@code {"name": …, "body": …}} objects. A body is a string or an array of lines; {@code $0}
 * marks where the caret lands after inserting it.
 */
public final class Snippets {

    /** One snippet: the name listed in the palette and the text it inserts. */
    public record Snippet(String name, String body) {
    }

    /** Written when the file is missing, so there is something to pick and an example to copy. */
    private static final List<Snippet> DEFAULTS = List.of(
            new Snippet("Recipes event", "ServerEvents.recipes(event => {\n  $0\n})"),
            new Snippet("Shaped recipe", "event.shaped('$0', [\n  'AAA',\n  'A A',\n  'AAA'\n], {\n  A: ''\n})"),
            new Snippet("Shapeless recipe", "event.shapeless('$0', [''])"),
            new Snippet("Remove recipe by id", "event.remove({ id: '$0' })"),
            new Snippet("Item tags event", "ServerEvents.tags('item', event => {\n  event.add('$0', [])\n})"));

    /** The snippets file; it may not exist yet. */
    public static Path file() {
        return Platform.configDir().resolve("kubejsstudio").resolve("snippets.json");
    }

    /**
     * Reads the snippets, writing the defaults first when the file is missing. Entries without a
     * name or body are skipped. An unreadable or malformed file gives an empty list and is left
     * as it is, so a half-finished edit is never overwritten.
     */
    public static List<Snippet> load() {
        Path file = file();
        if (!Files.exists(file)) {
            try {
                FileOps.saveAtomic(file, toJson(DEFAULTS));
            } catch (IOException ignored) {
                // A read-only config folder still gets the defaults for this session.
            }
            return DEFAULTS;
        }
        List<Snippet> out = new ArrayList<>();
        JsonElement root;
        try {
            root = JsonParser.parseString(FileOps.readText(file));
        } catch (IOException | RuntimeException e) {
            return out;
        }
        if (!root.isJsonArray()) return out;
        for (JsonElement e : root.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String name = string(o.get("name"));
            String body = body(o.get("body"));
            if (name == null || name.isBlank() || body == null) continue;
            out.add(new Snippet(name, body));
        }
        return out;
    }

    /** A body given as a string, or as an array of lines joined with newlines; null otherwise. */
    private static String body(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonArray()) {
            List<String> lines = new ArrayList<>();
            for (JsonElement line : e.getAsJsonArray()) {
                String s = string(line);
                if (s == null) return null;
                lines.add(s);
            }
            return String.join("\n", lines);
        }
        return string(e);
    }

    private static String string(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    /** Bodies are written as arrays of lines, which keeps multi-line snippets readable in the file. */
    private static String toJson(List<Snippet> snippets) {
        JsonArray arr = new JsonArray();
        for (Snippet s : snippets) {
            JsonObject o = new JsonObject();
            o.addProperty("name", s.name());
            JsonArray lines = new JsonArray();
            for (String line : s.body().split("\n", -1)) lines.add(line);
            o.add("body", lines);
            arr.add(o);
        }
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(arr) + "\n";
    }

    private Snippets() {
    }
}
