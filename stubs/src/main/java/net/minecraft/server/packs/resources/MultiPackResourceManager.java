// Stand-in for Minecraft's pack stack: every classpath root (folder or jar) holding assets/ or data/ is one pack, less unlisted stand-in mods.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;

public class MultiPackResourceManager implements ResourceManager {
    private static final Map<Path, FileSystem> JARS = new ConcurrentHashMap<>();

    /** Per id, the resources of every pack that has it, lowest pack first. */
    private final Map<Identifier, List<Resource>> index = new TreeMap<>(Identifier::compareTo);

    /** Indexes {@code <root>/<namespace>/**} of every classpath root, e.g. root {@code data} or {@code assets}. */
    public MultiPackResourceManager(String root) {
        this(root, List.of());
    }

    /** As {@link #MultiPackResourceManager(String)}, then the pack folders {@code extraPacks} on top, in order. */
    public MultiPackResourceManager(String root, List<Path> extraPacks) {
        // Minecraft's manager gets its packs from the caller; this stub makes a pack of each
        // classpath folder or jar holding root, then of each extraPacks folder, so later roots sit
        // higher and win in getResource.
        List<Path> packs = new ArrayList<>(classpathRoots());
        packs.addAll(extraPacks);
        for (Path packRoot : packs) {
            Path dir = packRoot.resolve(root);
            if (Files.isDirectory(dir)) {
                // Pack ids here are root paths, not pack names such as Minecraft's vanilla.
                indexPack(packRoot.toString(), dir);
            }
        }
    }

    private void indexPack(String packId, Path dir) {
        try (Stream<Path> namespaces = Files.list(dir)) {
            for (Path ns : namespaces.filter(Files::isDirectory).toList()) {
                String namespace = ns.getFileName().toString().replace("/", "");
                // A stand-in mod's namespace comes with its jar: absent while the mod is not in the mod list.
                if (!Identifier.isValidNamespace(namespace) || absentStandIn(namespace)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(ns)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String rel = ns.relativize(file).toString().replace(File.separatorChar, '/');
                        if (Identifier.isValidPath(rel)) {
                            index.computeIfAbsent(Identifier.fromNamespaceAndPath(namespace, rel), k -> new ArrayList<>())
                                    .add(new Resource(packId, file));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether {@code namespace} is a stand-in mod's id ({@code META-INF/stand-ins/<id>.mods.toml}) not in the mod list. */
    private static boolean absentStandIn(String namespace) {
        ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
        return loader.getResource("META-INF/stand-ins/" + namespace + ".mods.toml") != null
                && !ModList.get().isLoaded(namespace);
    }

    /** The folders and jars of the class path, each once, in class path order. */
    private static List<Path> classpathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                addRoot(roots, Paths.get(entry));
            }
        }
        ClassLoader loader = MultiPackResourceManager.class.getClassLoader();
        for (String marker : List.of("data", "assets")) {
            try {
                Enumeration<URL> urls = loader.getResources(marker);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url.getProtocol().equals("file")) {
                        addRoot(roots, Paths.get(url.toURI()).getParent());
                    } else if (url.getProtocol().equals("jar")) {
                        String spec = url.getPath();
                        addRoot(roots, Paths.get(URI.create(spec.substring(0, spec.indexOf("!/")))));
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read the class path", e);
            }
        }
        List<Path> out = new ArrayList<>();
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                out.add(root);
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                out.add(jarRoot(root));
            }
        }
        return out;
    }

    private static void addRoot(Set<Path> roots, Path path) {
        roots.add(path.toAbsolutePath().normalize());
    }

    private static Path jarRoot(Path jar) {
        FileSystem fs = JARS.computeIfAbsent(jar, j -> {
            try {
                return FileSystems.newFileSystem(j);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return fs.getRootDirectories().iterator().next();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = index.get(id);
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        listResourceStacks(folder, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        Map<Identifier, List<Resource>> out = new LinkedHashMap<>();
        index.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) {
                out.put(id, Collections.unmodifiableList(stack));
            }
        });
        return out;
    }
}
