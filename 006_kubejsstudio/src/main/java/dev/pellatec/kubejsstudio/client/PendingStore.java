package dev.pellatec.kubejsstudio.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.kubejsstudio.Platform;
import dev.pellatec.kubejsstudio.core.op.Operation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists the pending queue to {@code config/kubejsstudio/pending.json}
 * so it outlives the panel and game sessions. Every {@link Operation} is
 * serialized the same way; the {@code type} field is the simple class
 * name, handed back to Gson as the concrete class on load.
 */
public final class PendingStore {

    private static final Gson GSON = new Gson();

    /** Loads the saved queue, or an empty list if none / unreadable. */
    static List<Operation> load() {
        try {
            Path f = file();
            // A missing file is not an error; it loads as an empty queue.
            return Files.isRegularFile(f) ? fromJson(Files.readString(f)) : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** Writes the queue to disk, best-effort. */
    static void save(List<Operation> ops) {
        try {
            // The config/kubejsstudio folder may not exist yet on the first save.
            Files.createDirectories(file().getParent());
            // The whole queue is rewritten on every save. An empty list writes "[]".
            Files.writeString(file(), toJson(ops));
        } catch (Exception ignored) {
            // Persistence is best-effort; losing the saved queue is not fatal.
        }
    }

    static String toJson(List<Operation> ops) {
        JsonArray arr = new JsonArray();
        for (Operation op : ops) {
            JsonObject o = new JsonObject();
            // On load this simple name is matched against Operation's permitted subclasses.
            // Renaming a subclass makes its saved entries get skipped.
            o.addProperty("type", op.getClass().getSimpleName());
            o.add("op", GSON.toJsonTree(op));
            arr.add(o);
        }
        return GSON.toJson(arr);
    }

    static List<Operation> fromJson(String text) {
        List<Operation> out = new ArrayList<>();
        JsonElement root;
        try {
            root = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return out;
        }
        // Any top-level value other than an array yields an empty queue.
        if (!root.isJsonArray()) return out;
        for (JsonElement e : root.getAsJsonArray()) {
            try {
                JsonObject o = e.getAsJsonObject();
                Class<? extends Operation> cls = type(o.get("type").getAsString());
                if (cls == null) continue;
                Operation op = GSON.fromJson(o.get("op"), cls);
                // Ops without a backend can't be applied; drop them.
                if (op != null && op.backend() != null) out.add(op);
            } catch (RuntimeException ignored) {
                // A stale or unrecognized entry must not break the rest.
            }
        }
        return out;
    }

    /** Resolves a simple class name to its concrete operation class,
     *  scanning the sealed hierarchy rather than hardcoding the permits list. */
    private static Class<? extends Operation> type(String name) {
        // The first permitted subclass with that simple name wins. A name that matches none
        // returns null, and the entry is skipped.
        for (Class<?> c : Operation.class.getPermittedSubclasses()) {
            if (c.getSimpleName().equals(name)) return c.asSubclass(Operation.class);
        }
        return null;
    }

    private static Path file() {
        return Platform.configDir().resolve("kubejsstudio").resolve("pending.json");
    }

    private PendingStore() {
    }
}
