// Stand-in for the game's resource pack list: the pack folders under resourcepacks/ as "file/<name>", and the ones selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    private final Path folder;
    private final Map<String, Path> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /** Rescans the folder; selected packs that are gone are dropped. */
    public void reload() {
        available.clear();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> packs = Files.list(folder)) {
                packs.filter(Files::isDirectory).sorted()
                        .forEach(pack -> available.put("file/" + pack.getFileName(), pack));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        selected.retainAll(available.keySet());
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    /** Selects an available pack; true when the selection changed. */
    public boolean addPack(String id) {
        return available.containsKey(id) && selected.add(id);
    }

    /** The folders of the selected packs, lowest first. */
    public List<Path> getSelectedFolders() {
        List<Path> out = new ArrayList<>();
        selected.forEach(id -> out.add(available.get(id)));
        return out;
    }
}
