// Stand-in for Minecraft's resource manager: finds pack files by id and by folder.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

public interface ResourceManager extends ResourceProvider {
    /** The topmost resource at {@code id} ({@code namespace:path/inside/the/namespace.ext}). */
    @Override
    Optional<Resource> getResource(Identifier id);

    /** Every resource under {@code folder} whose id passes {@code filter}, the topmost one per id. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);

    default InputStream open(Identifier id) throws IOException {
        Optional<Resource> r = getResource(id);
        if (r.isEmpty()) {
            throw new FileNotFoundException(id.toString());
        }
        return r.get().open();
    }
}
