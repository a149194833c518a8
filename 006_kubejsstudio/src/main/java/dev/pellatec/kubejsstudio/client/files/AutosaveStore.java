package dev.pellatec.kubejsstudio.client.files;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Crash-recovery store for unsaved editor content: a single JSON file holding an array of
 * {path, text, mtime} entries.
 */
public final class AutosaveStore {

    /** One recovery snapshot for a file. */
    public record Entry(String text, long mtime) {
    }

    /** Read all known snapshots. Returns an empty map for missing/unreadable files. */
    public static Map<String, Entry> read(Path file) {
        Map<String, Entry> out = new HashMap<>();
        // A missing path or a directory yields an empty map rather than an error.
        if (!Files.isRegularFile(file)) return out;
        JsonElement root;
        try {
            root = JsonParser.parseString(Files.readString(file));
        } catch (IOException | RuntimeException e) {
            // An unreadable file or invalid JSON also yields an empty map, so a damaged store
            // never blocks startup.
            return out;
        }
        if (!root.isJsonArray()) return out;
        for (JsonElement e : root.getAsJsonArray()) {
            try {
                JsonObject o = e.getAsJsonObject();
                // A missing key makes get() return null and the call throw; that entry alone is
                // skipped. A repeated path keeps the last entry.
                out.put(o.get("path").getAsString(),
                        new Entry(o.get("text").getAsString(), o.get("mtime").getAsLong()));
            } catch (RuntimeException ignored) {
                // skip malformed entry
            }
        }
        return out;
    }

    /** Write all entries atomically. */
    public static void write(Path file, Map<String, Entry> entries) throws IOException {
        JsonArray arr = new JsonArray();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("path", e.getKey());
            o.addProperty("text", e.getValue().text());
            o.addProperty("mtime", e.getValue().mtime());
            arr.add(o);
        }
        // Entries are written in map iteration order, which a HashMap leaves unspecified.
        FileOps.saveAtomic(file, arr.toString());
    }

    private AutosaveStore() {
    }
}
