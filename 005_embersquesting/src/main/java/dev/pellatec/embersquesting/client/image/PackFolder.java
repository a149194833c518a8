/*
 * Manages a resource pack folder under the platform config directory. ensure creates its namespace
 * folder and pack.mcmeta. copy and writeStructure place files under that namespace and return the
 * resource ids to load them by. Both call ensure first, so the pack exists before any file is
 * added.
 */
package dev.pellatec.embersquesting.client.image;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/** The resource pack folder that imported images and written structures are stored in. */
public final class PackFolder {
    public static final String NAMESPACE = "eqpack";
    public static final String IMPORTED = "textures/imported/";
    public static final String STRUCTURES = "structures/";

    private PackFolder() {}

    public static Path root() {
        return PlatformHelper.getInstance().getConfigDir().resolve("embersquesting/pack");
    }

    public static Path ensure(Path root) throws IOException {
        Files.createDirectories(root.resolve("assets/" + NAMESPACE));
        Path meta = root.resolve("pack.mcmeta");
        // pack.mcmeta is written only when absent, so an existing one is left as it is.
        if (!Files.exists(meta)) {
            Files.writeString(meta, """
                    {
                      "pack": {
                        "min_format": 84,
                        "max_format": 84,
                        "description": "Ember's Questing imported images"
                      }
                    }
                    """);
        }
        return root;
    }

    /** Copy an image file and its .mcmeta, if present, into the pack, returning its resource id. */
    public static String copy(Path root, Path file) throws IOException {
        // The name is lowercased and every character outside a-z, 0-9, dot, underscore and hyphen
        // becomes an underscore, as resource paths require: My Pic.PNG becomes my_pic.png.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        Path target = ensure(root).resolve("assets/" + NAMESPACE + "/" + IMPORTED + name);
        Files.createDirectories(target.getParent());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        // The metadata is looked up under the original file name but written under the cleaned
        // name. When the source has none, any old one at the target is deleted so an earlier
        // animation does not apply to the new image.
        Path meta = file.resolveSibling(file.getFileName() + ".mcmeta");
        Path targetMeta = target.resolveSibling(name + ".mcmeta");
        if (Files.exists(meta)) Files.copy(meta, targetMeta, StandardCopyOption.REPLACE_EXISTING);
        else Files.deleteIfExists(targetMeta);
        return NAMESPACE + ":" + IMPORTED + name;
    }

    public static String writeStructure(Path root, String name, byte[] bytes) throws IOException {
        Path target = ensure(root).resolve("assets/" + NAMESPACE + "/" + STRUCTURES + name + ".nbt");
        // Creating the parent also covers a name that contains slashes.
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        return NAMESPACE + ":" + STRUCTURES + name + ".nbt";
    }
}
