package dev.pellatec.embersquesting.client.tools;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Writing the files of a resource pack the tools make. */
public final class ScreenTemplates {
    /** The resource pack format the game reads. */
    private static final int FORMAT = 84;

    private ScreenTemplates() {
    }

    /** {@code rel} under {@code root}; a path that would lead out of it is refused. */
    public static Path inside(Path root, String rel) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        Path resolved = base.resolve(rel).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Path " + rel + " leaves " + root);
        }
        return resolved;
    }

    /** A pack.mcmeta for the game's pack format with the description. */
    public static byte[] mcmeta(String description) {
        JsonObject pack = new JsonObject();
        pack.addProperty("min_format", FORMAT);
        pack.addProperty("max_format", FORMAT);
        pack.addProperty("description", description);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root).getBytes(StandardCharsets.UTF_8);
    }
}
