// Stand-in for Minecraft's resource: one file of one pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final String packId;
    private final Path path;

    public Resource(String packId, Path path) {
        this.packId = packId;
        this.path = path;
    }

    public String sourcePackId() {
        return packId;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(path);
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return packId + ":" + path;
    }
}
